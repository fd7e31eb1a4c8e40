/*
 * Base for recognizers fed TouchSamples through onStart, onMove and onIdle; subclasses move the
 * shared state with setState.
 */
package io.quarara;

/**
 * Recognises one gesture from touch samples. A recogniser starts in Possible and goes to
 * Started, Recognized or Failed; reset() makes it Possible again.
 */
abstract class GestureRecognizer {

  enum State {
    Possible, Started, Recognized, Failed
  }

  /**
   * Starts as Possible; reset restores it between gestures.
   */
  private State state = State.Possible;

  abstract void onStart(TouchSample sample);

  abstract void onMove(TouchSample sample);

  abstract void onIdle(TouchSample sample);

  void reset() {
    state = State.Possible;
  }

  void setState(State state) {
    this.state = state;
  }
}
