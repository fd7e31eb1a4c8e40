/*
 * A plain mutable holder that pairs an error code with its message text and is handed to callbacks
 * on failure.
 */
package network;

/**
 * An error reported to a callback: a code (-1 for request failures, 0 for a feature switched off
 * in the app config, 10 for Bluetooth off) and a message.
 */
public class ApiError {
    public static final String MESSAGE_KEY = "message";

    public int code;
    public String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
