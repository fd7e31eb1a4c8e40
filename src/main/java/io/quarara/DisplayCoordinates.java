/*
 * Static helpers that multiply fractions by the display's real pixel size, which includes system
 * decorations because getRealMetrics is used.
 */
package io.quarara;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The server gives points and sizes as fractions (0 to 1) of the display's full size, so they
 * don't depend on the size of the frames sent. These turn them into display pixels.
 */
final class DisplayCoordinates {

  static PointF toDisplayPoint(Display display, PointF point) {
    // Points use the same scaling as sizes: x=0.5, y=0.25 on a 1080x2400 display gives (540, 600).
    return toDisplaySize(display, point.x, point.y);
  }

  static PointF toDisplaySize(Display display, float width, float height) {
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    return new PointF(width * metrics.widthPixels, height * metrics.heightPixels);
  }
}
