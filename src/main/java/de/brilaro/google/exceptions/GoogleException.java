package de.brilaro.google.exceptions;

/**
 * A Google API call failed: the HTTP status it answered with (0 when no answer came) and its
 * message.
 */
public class GoogleException extends Exception {

    private final int mStatus;

    public GoogleException(int status, String message) {
        super(status + ": " + message);
        mStatus = status;
    }

    public GoogleException(String message, Throwable cause) {
        super(message, cause);
        mStatus = 0;
    }

    public int getStatus() {
        return mStatus;
    }
}
