/*
 * Masks private views in a captured frame. draw gathers the window's matching views through
 * ViewCollector and paints an opaque black rectangle at each one's on-screen position and size.
 */
package io.quarara;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws over a captured window what the remote side must not see: every shown view tagged
 * with R.id.__cobrowsable set to Boolean.FALSE is covered by a black box.
 */
final class ViewDecorator {
  private final Paint mask = new Paint();

  ViewDecorator() {
    mask.setColor(Color.BLACK);
    mask.setStyle(Paint.Style.FILL);
  }

  /**
   * @param root a window's root view
   * @param canvas the frame canvas, in screen coordinates
   */
  void draw(View root, Canvas canvas) {
    ViewCollector.ViewPredicate hidden = new ViewCollector.ViewPredicate() {
      @Override
      public boolean matches(View view) {
        // Only an explicit Boolean.FALSE tag hides a view, so an untagged or TRUE-tagged view is
        // drawn; isShown also skips views that are hidden themselves or by any ancestor.
        return Boolean.FALSE.equals(view.getTag(R.id.__cobrowsable)) && view.isShown();
      }
    };
    for (View view : ViewCollector.collectMatching(root, hidden)) {
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), mask);
    }
  }

  /**
   * Nothing is kept between frames, so there is nothing to reset.
   */
  void reset() {
  }
}
