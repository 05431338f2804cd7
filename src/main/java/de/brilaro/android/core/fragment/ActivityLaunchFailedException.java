package de.brilaro.android.core.fragment;

/**
 * The activity could not be started, or it ended without a result.
 */
public class ActivityLaunchFailedException extends Exception {
	public ActivityLaunchFailedException(String message) {
		super(message);
	}

	public ActivityLaunchFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
