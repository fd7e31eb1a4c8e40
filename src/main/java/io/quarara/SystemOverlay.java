/*
 * Keeps at most one full-screen overlay window in step with the session through a single static
 * instance shared by every call. update adds the window when the stream is active, the device runs
 * API 23 or later and overlay drawing is allowed, and removes it as soon as any of these stops
 * holding. showTouch and showFrame draw only while that window exists and otherwise do nothing, so
 * update must have run for anything to appear.
 */
package io.quarara;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * The remote touch point and frames over the whole screen, in a window of its own above other
 * apps. It is shown only while the stream is active and the app may draw overlays
 * (SYSTEM_ALERT_WINDOW, granted by the user).
 */
@SuppressLint("ViewConstructor")
final class SystemOverlay extends OverlayFrameLayout {
  private static SystemOverlay overlay;

  private SystemOverlay(Application application) {
    super(application);
  }

  @Override
  protected WindowManager getWindowManager() {
    return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
  }

  static void update(Application application, SessionStream stream) {
    // The SDK check comes before canDrawOverlays because that method exists only from API 23;
    // short-circuiting keeps older devices from calling it.
    boolean wanted = stream.isActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(application);
    if (wanted && overlay == null) {
      // The window is neither focusable nor touchable, so input passes through to the apps
      // underneath and the overlay only draws.
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
              WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                      | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                      | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
              PixelFormat.TRANSLUCENT);
      params.setTitle("Quarara System Overlay");
      overlay = new SystemOverlay(application);
      overlay.getWindowManager().addView(overlay, params);
    } else if (!wanted && overlay != null) {
      // The image is cleared before the view is removed and the reference dropped, and the next
      // update that wants the window builds a new instance.
      overlay.clearImage();
      overlay.getWindowManager().removeViewImmediate(overlay);
      overlay = null;
    }
  }

  static void showTouch(Application application, TouchEvent event) {
    if (overlay != null) overlay.updateCursor(event);
  }

  static void showFrame(Application application, FrameEvent event) {
    if (overlay != null) overlay.showFrame(event);
  }
}
