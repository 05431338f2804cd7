// Stands in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here):
// recorded exceptions go to the log with the custom keys set so far.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics
{
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	private final Map<String, String> mKeys = new LinkedHashMap<>();

	private FirebaseCrashlytics()
	{
	}

	public static FirebaseCrashlytics getInstance()
	{
		return INSTANCE;
	}

	public synchronized void setCustomKey(String key, String value)
	{
		mKeys.put(key, value);
	}

	public synchronized void recordException(Throwable throwable)
	{
		Log.w(TAG, "non-fatal " + mKeys, throwable);
	}
}
