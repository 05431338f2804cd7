/*
 * A checked exception for key value cache operations, carrying a message, a cause, or both.
 */
package de.brilaro.jkvc;

/**
 * A key value cache operation failed.
 */
public class KVCException extends Exception {
    public KVCException(String message) {
        super(message);
    }

    public KVCException(Throwable cause) {
        super(cause);
    }

    public KVCException(String message, Throwable cause) {
        super(message, cause);
    }
}
