/*
 * Subclass of EventParseException, so code that catches the parent catches this too.
 */
package io.quarara;

/**
 * A value an event needs is missing or of the wrong type.
 */
final class InvalidValueException extends EventParseException {
  InvalidValueException(String message) {
    super(message);
  }
}
