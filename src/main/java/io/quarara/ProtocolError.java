/*
 * Error type for protocol failures, built only from the message.
 */
package io.quarara;

class ProtocolError extends Error {
    ProtocolError(int code, String message) {
        super(message);
    }
}
