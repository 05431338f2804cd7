package de.brilaro.core.lang;

/**
 * Carries an interruption through code that can not throw InterruptedException.
 */
public class InterruptedRuntimeException extends RuntimeException {
    public InterruptedRuntimeException() {
        super("interrupted");
    }

    public InterruptedRuntimeException(Throwable cause) {
        super(cause);
    }
}
