/*
 * Holds one immutable touch point and compares it with another, either as a straight-line distance
 * or as an offset vector.
 */
package io.quarara;

import android.graphics.PointF;

/**
 * One touch position, in pixels.
 */
final class TouchSample {
  final float x;
  final float y;

  TouchSample(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Euclidean distance, for example from (0,0) to (3,4) gives 5.
   */
  float distanceTo(TouchSample other) {
    return (float) Math.hypot(other.x - x, other.y - y);
  }

  /**
   * This sample's position less the origin's.
   */
  PointF offsetFrom(TouchSample origin) {
    return new PointF(x - origin.x, y - origin.y);
  }
}
