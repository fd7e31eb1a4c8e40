/*
 * Base event type carrying a required display string, set directly or parsed from a map.
 */
package io.quarara;

import java.util.Map;

class BaseEvent {
  final String display;

  BaseEvent(final String display) {
    this.display = display;
  }

  BaseEvent(final Map<String, Object> value) throws EventParseException {
    display = ValueConverter.requireValue(value.get("display"), String.class);
  }
}
