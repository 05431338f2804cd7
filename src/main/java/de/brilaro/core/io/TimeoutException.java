package de.brilaro.core.io;

import java.io.IOException;

/**
 * An I/O operation did not finish in time.
 */
public class TimeoutException extends IOException {
    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
