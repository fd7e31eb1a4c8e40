/*
 * Parses a touch event map in which display and state are required and x and y are optional.
 */
package io.quarara;

import android.graphics.PointF;

import java.util.Map;

final class TouchEvent extends BaseEvent {
  final String state;
  final PointF point;

  TouchEvent(final Map<String, Object> value) throws EventParseException {
    super(value);
    state = ValueConverter.requireValue(value.get("state"), String.class);

    final Double x = ValueConverter.castValue(value.get("x"), Double.class, null);
    final Double y = ValueConverter.castValue(value.get("y"), Double.class, null);
    // The point stays null unless both coordinates are present and convert to Double.
    if (x != null && y != null) {
      point = new PointF(x.floatValue(), y.floatValue());
    } else {
      point = null;
    }
  }

  public boolean isTouchEnd() {
    // Case is ignored, so "TouchEnd" also counts.
    return state.equalsIgnoreCase("touchend");
  }
}
