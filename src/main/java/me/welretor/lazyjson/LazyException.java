package me.welretor.lazyjson;

/**
 * Bad JSON text, or a value that is missing or of another type.
 */
public class LazyException extends RuntimeException {
    public LazyException(String message) {
        super(message);
    }

    public LazyException(String message, int position) {
        super(message + " at " + position);
    }
}
