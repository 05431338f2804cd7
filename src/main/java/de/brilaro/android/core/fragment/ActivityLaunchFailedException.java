package de.brilaro.android.core.fragment;

import android.content.Intent;

/**
 * The activity could not be started, or it ended without a result.
 */
public class ActivityLaunchFailedException extends Exception {
	private final transient Intent mData;

	public ActivityLaunchFailedException(String message) {
		this(message, (Intent) null);
	}

	/**
	 * The activity ended without success; data is what it returned (null for nothing).
	 */
	public ActivityLaunchFailedException(String message, Intent data) {
		super(message);
		mData = data;
	}

	public ActivityLaunchFailedException(String message, Throwable cause) {
		super(message, cause);
		mData = null;
	}

	/**
	 * The result data of the activity that ended without success; null when it returned none or
	 * could not be started.
	 */
	public Intent getData() {
		return mData;
	}
}
