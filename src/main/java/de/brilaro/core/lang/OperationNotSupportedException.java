/*
 * Unchecked exception for an operation the receiver does not support, with a caller-given message.
 */
package de.brilaro.core.lang;

public class OperationNotSupportedException extends RuntimeException {
    public OperationNotSupportedException(String message) {
        super(message);
    }
}
