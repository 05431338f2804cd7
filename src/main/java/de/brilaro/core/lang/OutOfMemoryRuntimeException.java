package de.brilaro.core.lang;

/**
 * An allocation failed, as an exception that callers can catch and recover from.
 */
public class OutOfMemoryRuntimeException extends RuntimeException {
    public OutOfMemoryRuntimeException(String message) {
        super(message);
    }

    public OutOfMemoryRuntimeException(Throwable cause) {
        super(cause);
    }
}
