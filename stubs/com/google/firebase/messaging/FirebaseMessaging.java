// Stands in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served here):
// keeps the auto-init flag the app uses as its push switch.
package com.google.firebase.messaging;

public final class FirebaseMessaging
{
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private volatile boolean mAutoInitEnabled = true;

	private FirebaseMessaging()
	{
	}

	public static FirebaseMessaging getInstance()
	{
		return INSTANCE;
	}

	public boolean isAutoInitEnabled()
	{
		return mAutoInitEnabled;
	}

	public void setAutoInitEnabled(boolean enabled)
	{
		mAutoInitEnabled = enabled;
	}
}
