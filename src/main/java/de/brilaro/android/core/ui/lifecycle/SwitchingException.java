package de.brilaro.android.core.ui.lifecycle;

/**
 * Thrown when a user interface state cannot be created or switched to.
 */
public class SwitchingException extends Exception {

	public SwitchingException(String message) {
		super(message);
	}

	public SwitchingException(String message, Throwable cause) {
		super(message, cause);
	}

	public SwitchingException(Throwable cause) {
		super(cause);
	}
}
