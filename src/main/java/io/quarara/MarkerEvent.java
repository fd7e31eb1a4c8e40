/*
 * Parses a marker map. id, state, x and y are read with requireValue rather than with a default,
 * unlike FrameEvent's optional fields.
 */
package io.quarara;

import android.graphics.PointF;

import java.util.Map;

/**
 * A marker of the remote side: state "start" adds the marker with the given id at (x, y), "move"
 * moves it and "end" removes it.
 */
final class MarkerEvent extends BaseEvent {
  final String id;
  final String state;
  final PointF point;

  MarkerEvent(final Map<String, Object> value) throws EventParseException {
    super(value);
    id = ValueConverter.requireValue(value.get("id"), String.class);
    state = ValueConverter.requireValue(value.get("state"), String.class);
    final Double x = ValueConverter.requireValue(value.get("x"), Double.class);
    final Double y = ValueConverter.requireValue(value.get("y"), Double.class);
    // The coordinates are stored as floats, so very precise doubles lose digits.
    point = new PointF(x.floatValue(), y.floatValue());
  }

  boolean isStart() {
    // Matching ignores case, so "START" counts as start. Any other state makes all three checks
    // false.
    return state.equalsIgnoreCase("start");
  }

  boolean isMove() {
    return state.equalsIgnoreCase("move");
  }

  boolean isEnd() {
    return state.equalsIgnoreCase("end");
  }
}
