/*
 * The exception is checked, so every event constructor that reads server data must declare it or
 * handle it.
 */
package io.quarara;

/**
 * A session event from the server could not be read.
 */
class EventParseException extends Exception {
  EventParseException(String message) {
    super(message);
  }
}
