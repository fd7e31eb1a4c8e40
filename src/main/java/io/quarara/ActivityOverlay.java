/*
 * Hosts a view in its own window stacked over an activity, built from the activity window's layout
 * parameters so it covers the same area while touches and focus pass through. show() attaches or
 * reattaches it, and dismiss() detaches it, both through the activity's WindowManager.
 */
package io.quarara;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.WindowManager;

@SuppressLint("ViewConstructor")
final class ActivityOverlay extends OverlayFrameLayout {
  private final Activity activity;

  public ActivityOverlay(final Activity activity) {
    // The view is built on the application context, while window access always goes through the
    // held activity.
    super(activity.getApplicationContext());
    this.activity = activity;
    bringToFront();
  }

  @Override
  protected WindowManager getWindowManager() {
    return activity.getWindowManager();
  }

  public void dismiss() {
    clearImage();
    if (this.getParent() != null)
      activity.getWindowManager().removeViewImmediate(this);
  }

  void show() {
    // Don't show on a destroyed or soon to be destroyed activity
    if (activity.isChangingConfigurations() || activity.isDestroyed() || activity.isFinishing()) {
      return;
    }

    // This stays null until the decor view is attached to a window, in which case nothing is
    // added.
    WindowManager.LayoutParams windowLayout = (WindowManager.LayoutParams) activity.getWindow().getDecorView().getLayoutParams();
    if (windowLayout != null) {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(windowLayout);
      params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
              | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
      params.format = PixelFormat.TRANSLUCENT;
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
      params.setTitle("Quarara Overlay");
      // WindowManager rejects adding a view that is already attached, so any earlier attachment is
      // removed first.
      if (this.getParent() != null)
        activity.getWindowManager().removeViewImmediate(this);
      activity.getWindowManager().addView(this, params);
    }
    bringToFront();
  }
}
