/*
 * Checks that a SessionStream to a local CobrowseServer first carries the session attributes, then
 * JPEG frames that ScreenCapturer takes of the resumed activity. A red full-screen view must give
 * a red centre pixel. Once it is replaced by a view tagged R.id.__cobrowsable = false, the centre
 * must turn black, meaning the view is masked.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static stubs.AppStart.waitFor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.upokecenter.cbor.CBORObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import stubs.cobrowse.CobrowseServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionStreamTest {

    /** A session sends its attributes, then frames of the activity on screen, with views tagged not co-browsable masked. */
    @Test
    public void streamsCapturedFramesOfTheActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityTracker.register(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);

        try (CobrowseServer server = new CobrowseServer()) {
            SessionStream stream = new SessionStream(server.url() + "/socket", Map.of("user_email", "a@b.co"));
            // The capturer is never stored. Building it is enough to start streaming, as the waits
            // below rely on.
            new ScreenCapturer(app, stream, new ViewTreeCapturer());

            // server.last gives the latest message of a type, so the wait repeats until a frame
            // with a red centre has arrived.
            waitFor("a red frame", () -> server.last("frame") != null && isCentre(server.last("frame"), Color.RED));
            assertEquals("a@b.co", server.last("attributes").get("data").get("user_email").AsString());
            CBORObject frame = server.last("frame").get("data");
            // The frame's width equals the display's pixel width, so frames are sent at full
            // resolution.
            assertEquals(app.getResources().getDisplayMetrics().widthPixels, frame.get("width").AsInt32Value());

            Thread.sleep(100); // past the capturer's 90 ms throttle, which runs on the wall clock
            View hidden = new View(activity);
            hidden.setBackgroundColor(Color.RED);
            hidden.setTag(R.id.__cobrowsable, false);
            activity.setContentView(hidden);
            // Until a new frame comes, server.last still returns the red one, so this must wait as
            // well.
            waitFor("a masked frame", () -> isCentre(server.last("frame"), Color.BLACK));
            stream.close();
        }
    }

    /**
     * Decodes data.image and compares the centre pixel channel by channel. For example, (230, 10,
     * 10) against red gives 25 + 10 + 10 = 45, which is under 60 and passes.
     */
    private static boolean isCentre(CBORObject message, int color) {
        byte[] jpeg = message.get("data").get("image").GetByteString();
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // JPEG is lossy: near enough will do
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }
}
