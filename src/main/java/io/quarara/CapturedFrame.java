/*
 * Pairs a capture's Bitmap with a changed flag that stays false until the producer sets it;
 * ScreenCapturer sends only frames marked as changed.
 */
package io.quarara;

import android.graphics.Bitmap;

/**
 * A captured image of a display, and whether it differs from the previous capture.
 */
final class CapturedFrame {
  final Bitmap bitmap;
  private boolean changed;

  CapturedFrame(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  void setChanged(boolean changed) {
    this.changed = changed;
  }

  boolean isChanged() {
    return changed;
  }
}
