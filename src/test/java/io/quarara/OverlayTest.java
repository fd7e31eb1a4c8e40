/*
 * Runs the co-browse overlay end to end under Robolectric. A local CobrowseServer pushes touch,
 * marker and frame events through a SessionStream, and once FocusSessionController is built, an
 * ActivityOverlay appears among the window views over the resumed activity. The test finds that
 * overlay, then waits for each event to show in one of its three children before sending the next.
 * Releasing the controller and closing the stream must take the overlay off its window again.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inspector.WindowInspector;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import stubs.cobrowse.CobrowseServer;

/**
 * NATIVE graphics makes Bitmap.compress write a real PNG, so the frame sent below can be decoded
 * back into an 8-pixel-wide bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    /** The server's touch, marker start/move/end and frame events show in the overlay over the current activity. */
    @Test
    public void serverEventsShowInTheOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tracker is registered before the activity is set up, so that the activity's creation
        // and resume are already seen when the controller looks for something to cover.
        ActivityTracker.register(app);
        Robolectric.buildActivity(Activity.class).setup();

        try (CobrowseServer server = new CobrowseServer()) {
            SessionStream stream = new SessionStream(server.url() + "/socket", new HashMap<>());
            FocusSessionController controller = new FocusSessionController(app, stream);
            // The overlay is added through the main looper, not inside the constructor, so the
            // test polls for it instead of reading it at once.
            waitFor("the overlay", () -> overlay() != null);
            ActivityOverlay overlay = overlay();
            // The casts fix the child order: image first, then the touch indicator, then the
            // markers. Any other order fails here with a ClassCastException.
            ImageView image = (ImageView) overlay.getChildAt(0);
            TouchIndicator touch = (TouchIndicator) overlay.getChildAt(1);
            CursorOverlay markers = (CursorOverlay) overlay.getChildAt(2);

            // Positions are fractions of the display, so 0.5, 0.5 is the centre.
            server.send("touch", Map.of("display", "0", "state", "touchstart", "x", 0.5, "y", 0.5));
            waitFor("the touch point", touch::hasPoint);
            server.send("touch", Map.of("display", "0", "state", "touchend"));
            waitFor("the touch end", () -> !touch.hasPoint());

            server.send("marker", Map.of("display", "0", "state", "start", "id", "m1", "x", 0.25, "y", 0.25));
            waitFor("the marker", () -> markers.getChildCount() == 1);
            View marker = markers.getChildAt(0);
            float width = app.getResources().getDisplayMetrics().widthPixels;
            // The move reuses id m1, so it must reposition the view held in marker rather than add
            // a second one.
            server.send("marker", Map.of("display", "0", "state", "move", "id", "m1", "x", 0.75, "y", 0.25));
            // The exact float check traces the mapping from a fraction to pixels: on a
            // 320-pixel-wide display, 0.75 * 320 - 40 = 200.
            waitFor("the marker move", () -> marker.getX() == 0.75f * width - 40);
            server.send("marker", Map.of("display", "0", "state", "end", "id", "m1", "x", 0.75, "y", 0.25));
            waitFor("the marker end", () -> markers.getChildCount() == 0);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An empty 8x8 bitmap is enough, because only its decoded width is checked.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.send("frame", Map.of("display", "0", "image", png.toByteArray(), "x", 0.0, "y", 0.0, "width", 0.5, "height", 0.5));
            waitFor("the frame", () -> image.getDrawable() instanceof BitmapDrawable);
            // A width of 8 shows that the drawable holds the sent image itself, and that it was
            // not resized to the 0.5 by 0.5 region it is placed in.
            assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

            controller.release();
            stream.close();
            // No wait runs before this check, so the overlay must already be detached by the time
            // release and close return.
            assertTrue(overlay.getParent() == null);
        }
    }

    /**
     * Scans every window root view and returns the first ActivityOverlay, or null; this serves as
     * the wait condition above.
     */
    private static ActivityOverlay overlay() {
        for (View view : WindowInspector.getGlobalWindowViews()) {
            if (view instanceof ActivityOverlay) return (ActivityOverlay) view;
        }
        return null;
    }
}
