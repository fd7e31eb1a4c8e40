/*
 * Supplies frames by drawing the views from WindowViews.getWindowViews onto one reused ARGB_8888
 * bitmap the size of a display. Draw, layout and focus listeners on each window root's
 * ViewTreeObserver set a dirty flag and a backoff time, which shouldCapture combines into its
 * decision. captureFrame draws, then compares with the previous frame to mark whether content
 * changed. onDisplayStarted and onDisplayStopped bracket a run, adding and removing the tracker
 * and observer listeners and resetting state.
 */
package io.quarara;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.HashSet;

final class ViewTreeCapturer implements ActivityTracker.Listener,
		ScreenCapturer.FrameSource {

	private final ViewDecorator drawHelper = new ViewDecorator();
	/**
	 * Observers currently carrying the three listeners; refreshObservers keeps it in line with the
	 * window list.
	 */
	private final HashSet<ViewTreeObserver> observers = new HashSet<>();

	private long lastDrawTime = 0; // time of the latest capture
	private long suppressUntil = 0; // no capture before this time
	private boolean dirty; // a redraw was requested

	private Bitmap previousBitmap; // compare for changes
	private Bitmap frameBitmap; // reused for capturing
	private CapturedFrame frame; // frame handed to the capturer

	/**
	 * Draws one window at its screen position, skipping zero-size views; a FLAG_DIM_BEHIND window
	 * first darkens everything drawn so far with black at its dimAmount, e.g. 0.6 gives alpha 153.
	 */
	private static void drawViewTo(View view, Canvas canvas) {
		if (view.getWidth() == 0 || view.getHeight() == 0)
			return;

		int[] viewPosition = new int[2];
		view.getLocationOnScreen(viewPosition);
		canvas.save();
		WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams)view.getLayoutParams();

		if ((windowParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha((int)(windowParams.dimAmount * 0xFF));
			canvas.drawPaint(paint);
		}

		canvas.translate(viewPosition[0], viewPosition[1]);
		view.draw(canvas);
		canvas.restore();
	}

	/**
	 * A capture within the last 90 ms counts as recent, so draw and layout callbacks then don't
	 * schedule another.
	 */
	private boolean wasDrawnRecently() {
		long millis = System.currentTimeMillis() - lastDrawTime;
		return millis < 90;
	}

	private boolean isBackoffActive() {
		return suppressUntil > System.currentTimeMillis();
	}

	/**
	 * The backoff only grows: a suppressUntil 30 ms ahead stays when a zero-delay capture is
	 * scheduled.
	 */
	private void scheduleCapture(long delayMillis) {
		suppressUntil = Math.max(System.currentTimeMillis() + delayMillis, suppressUntil);
		dirty = true;
	}

	private void unregisterObserver(ViewTreeObserver observer) {
		// Dead observers can't take removals but are still dropped from the set.
		if (observer.isAlive()) {
			observer.removeOnDrawListener(drawListener);
			observer.removeOnWindowFocusChangeListener(focusListener);
			observer.removeOnGlobalLayoutListener(layoutListener);
		}
		observers.remove(observer);
	}

	private void unregisterAll(HashSet<ViewTreeObserver> toUnregister) {
		// A copy is iterated because unregisterObserver removes from observers, the very set
		// onDisplayStopped passes in.
		for (ViewTreeObserver observer : new HashSet<>(toUnregister)) {
			unregisterObserver(observer);
		}
	}

	private void refreshObservers() {
		// Every known observer starts as stale and is struck off when a current window still uses
		// it; the rest are unregistered.
		HashSet<ViewTreeObserver> stale = new HashSet<>(observers);
		for (View view : WindowViews.getWindowViews()) {
			ViewTreeObserver observer = view.getRootView().getViewTreeObserver();
			registerObserver(observer);
			stale.remove(observer);
		}
		unregisterAll(stale);
	}

	/**
	 * True only within the second after the backoff ended: 400 ms past gives -400, true; 1500 ms
	 * past or any future time gives false.
	 */
	private boolean wasRecentlyUpdated() {
		long millis = suppressUntil - System.currentTimeMillis();
		return millis < 0 && millis > -1000;
	}

	private void registerObserver(ViewTreeObserver observer) {
		if (! observer.isAlive()) return;
		// add returns false for an observer already held, so listeners are never attached twice.
		if (observers.add(observer)) {
			observer.addOnDrawListener(drawListener);
			observer.addOnWindowFocusChangeListener(focusListener);
			observer.addOnGlobalLayoutListener(layoutListener);
		}
	}

	@Override
	public void onDisplayStarted(Display display) {
		ActivityTracker.addListener(this);
		refreshObservers();
		dirty = true;
		// A set dirty flag and no backoff make the first shouldCapture return true.
		suppressUntil = 0;
	}

	@Override
	public CapturedFrame captureFrame(Display display) {
		// Stamped before the validity checks, so even a failed capture counts as a recent draw for
		// wasDrawnRecently.
		lastDrawTime = System.currentTimeMillis();
		if (! display.isValid()) {
			return null;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		if (width == 0 || height == 0)
			return null;

		// Bitmap and frame are rebuilt only when missing or when the real display size changes;
		// otherwise the bitmap is cleared and reused, and the same CapturedFrame object is
		// returned.
		if (frame == null || frameBitmap == null || frameBitmap.getWidth() != width || frameBitmap.getHeight() != height) {
			frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			if (frameBitmap == null) {
				throw new RuntimeException(String.format("Failed to create a bitmap %d:%d", width, height));
			} else {
				frame = new CapturedFrame(frameBitmap);
			}
		} else {
			frameBitmap.eraseColor(Color.TRANSPARENT);
		}

		Canvas frameCanvas = new Canvas(frameBitmap);

		for (View view : WindowViews.getWindowViews()) {
			Context context = view.getContext();
			if (context instanceof Activity && ((Activity)context).isFinishing()) continue;
			if (! view.isAttachedToWindow()) continue;
			if (view.getDisplay().getDisplayId() != display.getDisplayId()) continue;

			drawViewTo(view, frameCanvas);
			drawHelper.draw(view, frameCanvas);
		}

		dirty = false;

		// First frame or new size counts as changed and is copied; otherwise sameAs compares
		// pixels and a differing frame is copied into the existing previous bitmap.
		if (previousBitmap == null || ! BitmapUtil.hasSameSize(previousBitmap, frameBitmap)) {
			frame.setChanged(true);
			previousBitmap = BitmapUtil.copyBitmap(frameBitmap);
		} else if (! previousBitmap.sameAs(frameBitmap)) {
			frame.setChanged(true);
			BitmapUtil.copyOnto(frameBitmap, previousBitmap);
		} else {
			frame.setChanged(false);
		}

		return frame;
	}

	@Override
	public void onDisplayStopped(Display display) {
		dirty = false;
		drawHelper.reset();

		ActivityTracker.removeListener(this);
		unregisterAll(observers);

		// With both bitmaps gone, the next capture allocates fresh ones and reports a change.
		previousBitmap = null;
		frameBitmap = null;
	}

	@Override
	public boolean shouldCapture(Display display) {
		// Refreshing on each poll picks up windows added or removed since the previous check.
		refreshObservers();
		if (isBackoffActive())
			return false;
		return dirty || wasRecentlyUpdated();
	}

	@Override
	public void onActivityChanged(Activity activity, Activity previous) {
		// Any activity switch marks a capture as due without adding delay; an existing backoff
		// still holds.
		scheduleCapture(0);

		if (activity != null) {
			refreshObservers();
			registerObserver(activity.getWindow().getDecorView().getRootView().getViewTreeObserver());
		}
	}

	/* Listeners */

	private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
		@Override
		public void onDraw() {
			// Resetting lastDrawTime lets the next callback pass this check too, so later draws
			// keep scheduling until a capture happens.
			if (! wasDrawnRecently()) {
				scheduleCapture(0);
				lastDrawTime = 0;
			}
		}
	};

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (! wasDrawnRecently()) {
				// Layout waits at least 30 ms before capturing, while a plain draw waits none.
				scheduleCapture(30);
				lastDrawTime = 0;
			}
		}
	};

	private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// A focus change can come with windows appearing or going, so observers are refreshed
			// first.
			refreshObservers();
			scheduleCapture(0);
		}
	};

}
