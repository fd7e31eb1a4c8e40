/*
 * Shows translucent grey dots keyed by string id over other content. addMarker creates and places
 * a dot, moveMarker recentres it, and removeMarker drops it from both the layout and the map. The
 * last two ignore unknown ids.
 */
package io.quarara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

final class CursorOverlay extends FrameLayout {
  private HashMap<String, CursorDot> markers = new HashMap<>();

  CursorOverlay(final Context context) {
    super(context);
  }

  /**
   * Centres the view on the point using integer halves of its size, so an 80 by 80 dot at (200,
   * 300) lands at (160, 260).
   */
  private void positionView(final View view, final PointF point) {
    view.setX(point.x - view.getWidth() / 2);
    view.setY(point.y - view.getHeight() / 2);
  }

  public void removeMarker(PointF point, String id) {
    final CursorDot view = markers.get(id);
    if (view != null) {
      removeView(view);
      markers.remove(id);
    }
  }

  public void moveMarker(PointF point, String id) {
    final CursorDot view = markers.get(id);

    if (view != null) {
      positionView(view, point);
    }
  }

  public void addMarker(final PointF point, final String id) {
    final CursorOverlay.CursorDot view = new CursorOverlay.CursorDot(this.getContext());
    this.markers.put(id, view);
    this.addView(view, 80, 80);
    // Positioning waits for a posted runnable so the size used for centring is the laid-out 80 by
    // 80 rather than zero.
    view.post(new Runnable() {

      @Override
      public void run() {
        positionView(view, point);
      }
    });
  }

  private class CursorDot extends View {
    CursorDot(Context context) {
      super(context);
      setAlpha(0.25f);
    }

    @Override
    public void draw(Canvas canvas) {
      super.draw(canvas);
      // For the 80 by 80 dot this gives 39, and the fill and a 3 pixel dark outline share that
      // radius.
      int radius = Math.min(this.getWidth(), this.getHeight()) / 2 - 1;

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.rgb(80, 80, 80));
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, radius, paint);
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.rgb(20, 20, 20));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3.0F);
      canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, radius, paint);
    }
  }

}
