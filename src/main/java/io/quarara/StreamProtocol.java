/*
 * Names the stream's event types and turns an incoming event name and data map into its event
 * object; listeners then receive each parsed event together with the stream it came on.
 */
package io.quarara;

import java.util.Map;

/**
 * The session's events. The server sends "touch", "marker" and "frame"; the device sends
 * "attributes" on every connect and "frame" for each changed capture.
 */
final class StreamProtocol {
  static final String TOUCH = "touch";
  static final String MARKER = "marker";
  static final String FRAME = "frame";
  static final String ATTRIBUTES = "attributes";

  /**
   * Gets the events that arrive on the stream.
   */
  interface EventListener {
    void onSessionEvent(SessionStream stream, BaseEvent event);
  }

  /**
   * Only the three server-sent names parse, so "attributes" and any other name throw
   * EventParseException, and a null name throws NullPointerException from the String switch.
   */
  static BaseEvent parse(String name, Map<String, Object> data) throws EventParseException {
    switch (name) {
      case TOUCH:
        return new TouchEvent(data);
      case MARKER:
        return new MarkerEvent(data);
      case FRAME:
        return new FrameEvent(data);
      default:
        throw new EventParseException("Unknown event " + name);
    }
  }
}
