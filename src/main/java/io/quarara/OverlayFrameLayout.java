/*
 * Full-size overlay stacking three children: a streamed frame image, a touch cursor and marker
 * highlights, each later child drawn above the earlier. Event positions are converted with the
 * subclass's default display into display coordinates, then shifted by the child's own screen
 * location so they become view-local. isShowingNothing is true only when no cursor point and no
 * bitmap image remain.
 */
package io.quarara;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Overlay layout that stacks a frame image,
 * a touch indicator and markers.
 */
abstract class OverlayFrameLayout extends FrameLayout {

	private final TouchIndicator cursorView;
	private final CursorOverlay highlightView;
	private final ImageView screenImage;

	public OverlayFrameLayout(Context context) {
		super(context);
		setFitsSystemWindows(false);

		screenImage = new ImageView(getContext());
		screenImage.setScaleType(ImageView.ScaleType.FIT_XY);
		screenImage.setFitsSystemWindows(false);
		addView(screenImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		cursorView = new TouchIndicator(getContext());
		cursorView.setFitsSystemWindows(false);
		addView(cursorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		highlightView = new CursorOverlay(getContext());
		highlightView.setFitsSystemWindows(false);
		addView(highlightView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract WindowManager getWindowManager();

	public void clearImage() {
		// Swapping in a color resource removes the BitmapDrawable, which is what isShowingNothing
		// checks for.
		screenImage.setImageResource(android.R.color.transparent);
	}

	public boolean isShowingNothing() {
		return ! cursorView.hasPoint() && ! (screenImage.getDrawable() instanceof BitmapDrawable);
	}

	public void showFrame(FrameEvent screen) {
		// A frame without image or position clears the layer rather than leaving stale content.
		if (screen.image == null || screen.position == null) {
			clearImage();
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			PointF offset = DisplayCoordinates.toDisplayPoint(display, screen.position);
			PointF size = DisplayCoordinates.toDisplaySize(display, screen.width, screen.height);

			int[] screenLocation = new int[2];
			screenImage.getLocationOnScreen(screenLocation);

			// Padding boxes the image: a frame at display offset 100,200 sized 300x400, with the
			// view at screen 0,50 and 1080x1920, gives padding 100, 150, 680, 1370, so FIT_XY
			// stretches the bitmap into exactly that 300x400 area.
			int left = (int)offset.x - screenLocation[0];
			int top = (int)offset.y - screenLocation[1];
			screenImage.setPadding(
					left,
					top,
					(int)(screenImage.getWidth() - (left + size.x)),
					(int)(screenImage.getHeight() - (top + size.y))
			);

			screenImage.setImageBitmap(screen.image);
		}
	}

	public void updateCursor(TouchEvent event) {
		Display display = getWindowManager().getDefaultDisplay();

		// A touch without a point keeps the last cursor position; an end event clears it even
		// after a new point was set.
		if (event.point != null) {
			PointF point = DisplayCoordinates.toDisplayPoint(display, event.point);

			int[] screenLocation = new int[2];
			cursorView.getLocationOnScreen(screenLocation);
			point.x -= screenLocation[0];
			point.y -= screenLocation[1];

			cursorView.setPoint(point);
		}

		if (event.isTouchEnd()) {
			cursorView.clearPoint();
		}
	}

	public void updateHighlight(MarkerEvent event) {
		Display display = getWindowManager().getDefaultDisplay();
		PointF point = DisplayCoordinates.toDisplayPoint(display, event.point);

		int[] screenLocation = new int[2];
		// The cursor view's screen location serves for markers too; both children fill the layout
		// with MATCH_PARENT, so their locations match.
		cursorView.getLocationOnScreen(screenLocation);
		point.x -= screenLocation[0];
		point.y -= screenLocation[1];

		// Start, move and end map to add, move and remove by marker id; any other phase is
		// ignored.
		if (event.isStart()) {
			highlightView.addMarker(point, event.id);
		} else if (event.isMove()) {
			highlightView.moveMarker(point, event.id);
		} else if (event.isEnd()) {
			highlightView.removeMarker(point, event.id);
		}
	}

}
