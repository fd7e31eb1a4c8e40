/*
 * Holds an optional touch point and redraws whenever it is set or cleared.
 */
package io.quarara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

/**
 * Draws a red dot at the current touch point
 */
final class TouchIndicator extends View {
  private PointF point;
  private final Paint paint = new Paint();

  TouchIndicator(Context context) {
    super(context);
    paint.setColor(Color.RED);
    paint.setStyle(Paint.Style.FILL);
  }

  public boolean hasPoint() {
    return point != null;
  }

  public void setPoint(PointF point) {
    this.point = point;
    // invalidate schedules a redraw, and passing null here has the same effect as clearPoint.
    invalidate();
  }

  public void clearPoint() {
    this.point = null;
    invalidate();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    PointF point = this.point;
    if (point != null) {
      // The radius is a fixed 20 pixels in the view's own coordinates, and the dot is drawn only
      // while a point is held.
      canvas.drawCircle(point.x, point.y, 20, this.paint);
    }
  }
}
