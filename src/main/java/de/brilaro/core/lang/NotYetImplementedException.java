/*
 * Unchecked exception for a feature with no implementation; the default message says not yet
 * implemented.
 */
package de.brilaro.core.lang;

public class NotYetImplementedException extends RuntimeException {
    public NotYetImplementedException() {
        super("not yet implemented");
    }

    public NotYetImplementedException(String message) {
        super(message);
    }
}
