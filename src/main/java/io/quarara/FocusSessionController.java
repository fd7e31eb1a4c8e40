/*
 * Shows a live session on screen while its stream is active. It listens to the stream, the
 * activity tracker, display changes and the current activity's window focus, and keeps at most one
 * ActivityOverlay on that activity. Session events go to the overlay and, from API 22 on, to
 * SystemOverlay at application level as well. The start and stop paths share the activity and
 * overlay fields and are synchronized. release() undoes each registration made in the constructor.
 */
package io.quarara;

import android.app.Activity;
import android.app.Application;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

final class FocusSessionController extends SessionFeature implements ActivityTracker.Listener, SessionStream.Listener, StreamProtocol.EventListener, ViewTreeObserver.OnWindowFocusChangeListener, DisplayManager.DisplayListener {

	private Activity activity;
	private ActivityOverlay overlay;

	FocusSessionController(Application application, SessionStream stream) {
		super(application, stream);
		stream.addListener(this);
		ActivityTracker.addListener(this);
		// Passing a main-looper Handler makes display callbacks, and so onDisplayChanged's overlay
		// calls, run on the main thread.
		getDisplayManager().registerDisplayListener(this, new Handler(Looper.getMainLooper()));
	}

	/**
	 * Frames, touches and markers map onto the overlay's image, cursor and highlight layers; other
	 * event types are ignored.
	 */
	private static void dispatchSessionEvent(ActivityOverlay overlay, BaseEvent event) {
		if (event instanceof FrameEvent) {
			overlay.showFrame((FrameEvent) event);
		} else if (event instanceof TouchEvent) {
			overlay.updateCursor((TouchEvent) event);
		} else if (event instanceof MarkerEvent) {
			overlay.updateHighlight((MarkerEvent) event);
		}
	}

	/**
	 * At application level only touches and frames are shown; markers reach the screen only
	 * through an activity overlay.
	 */
	private static void dispatchToApplication(Application application, BaseEvent event) {
		if (event instanceof TouchEvent) {
			SystemOverlay.showTouch(application, (TouchEvent) event);
		} else if (event instanceof FrameEvent) {
			SystemOverlay.showFrame(application, (FrameEvent) event);
		}
	}

	private synchronized void stopSession() {
		if (overlay != null) {
			overlay.dismiss();
			overlay = null;
		}
		setObservedActivity(null);
	}

	/**
	 * Moves the focus listener from the old activity's decor view to the new one; passing null
	 * only detaches.
	 */
	private void setObservedActivity(Activity next) {
		if (activity != null) {
			ViewTreeObserver oldObserver = activity.getWindow().getDecorView().getViewTreeObserver();
			oldObserver.removeOnWindowFocusChangeListener(this);
		}
		activity = next;
		if (activity != null) {
			ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
			observer.addOnWindowFocusChangeListener(this);
		}
	}

	private synchronized void startSession(Activity activity) {
		if (! stream.isActive()) return;

		// A new overlay is built only when the activity differs; for the same activity the
		// existing overlay is shown again.
		if (this.activity != activity) {
			stopSession();
			setObservedActivity(activity);
			overlay = new ActivityOverlay(activity);
		}

		if (overlay != null) {
			overlay.show();
		}
	}

	void release() {
		stopSession();
		stream.removeListener(this);
		ActivityTracker.removeListener(this);
		getDisplayManager().unregisterDisplayListener(this);
	}


	@Override
	public void onSessionClosed(SessionStream stream) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SystemOverlay.update(getApplication(), stream);
		}

		stopSession();
	}

	@Override
	public void onDisplayAdded(int displayId) {

	}

	@Override
	public void onDisplayChanged(int displayId) {
		// Only an existing overlay is dismissed and re-shown; with no session a display change
		// does nothing.
		if (overlay != null) {
			overlay.dismiss();
			overlay.show();
		}
	}

	@Override
	public void onDisplayRemoved(int displayId) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The activity is saved before stopSession nulls it, so startSession sees a different
		// activity and builds a fresh overlay for the same one.
		Activity previous = activity;
		stopSession();
		if (previous != null) startSession(previous);
	}

	@Override
	public void onActivityChanged(Activity activity, Activity previous) {
		// Finishing, destroyed or configuration-changing activities end the session instead of
		// starting one.
		if (activity != null && ! activity.isFinishing() && ! activity.isDestroyed() && ! activity.isChangingConfigurations()) {
			startSession(activity);
		} else {
			stopSession();
		}
	}

	@Override
	public void onSessionEvent(SessionStream stream, BaseEvent event) {
		if (overlay != null) {
			dispatchSessionEvent(overlay, event);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			dispatchToApplication(getApplication(), event);
		}
	}

	@Override
	public void onSessionResumed(SessionStream stream) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SystemOverlay.update(getApplication(), stream);
		}

		// startSession still returns early if the stream is not active.
		if (getCurrentActivity() != null) {
			startSession(getCurrentActivity());
		}
	}

}
