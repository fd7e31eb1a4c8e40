/*
 * Recognises a swipe from a start sample and the latest move sample, and reports its main
 * direction.
 */
package io.quarara;

import android.graphics.PointF;

class SwipeDetector extends GestureRecognizer {
  private TouchSample swipeStart;
  private TouchSample swipeMove;

  @Override
  void onStart(TouchSample sample) {
    swipeStart = sample;
    setState(State.Started);
  }

  @Override
  void onMove(TouchSample sample) {
    final boolean swipeDetected;
    final TouchSample start = swipeStart;
    if (start == null) {
      swipeMove = null;
      swipeDetected = false;
    } else {
      swipeMove = sample;
      // Each move decides the state again: a move more than 20 from the start recognises the
      // swipe, and anything closer fails it.
      swipeDetected = start.distanceTo(sample) > 20;
    }

    setState(swipeDetected ? State.Recognized : State.Failed);
  }

  @Override
  void onIdle(TouchSample sample) {
  }

  @Override
  void reset() {
    swipeStart = null;
    swipeMove = null;
    super.reset();
  }

  Direction getDirection() {
    final TouchSample start = this.swipeStart;
    final TouchSample last = this.swipeMove;
    // The result is Invalid until both a start and a move have been recorded since the last reset.
    if (last == null || start == null) {
      return Direction.Invalid;
    }

    final PointF delta = last.offsetFrom(start);
    // The larger axis wins and ties go vertical, so an offset of (-30, 10) gives Left and (10, 10)
    // gives Down.
    if (Math.abs(delta.x) > Math.abs(delta.y)) {
      if (delta.x < 0) {
        return Direction.Left;
      } else {
        return Direction.Right;
      }
    } else {
      if (delta.y < 0) {
        return Direction.Up;
      } else {
        return Direction.Down;
      }
    }
  }

  enum Direction {
    Up, Down, Left, Right, Invalid
  }
}
