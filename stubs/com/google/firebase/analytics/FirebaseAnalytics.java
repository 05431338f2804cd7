// Stands in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here):
// events and user properties go to the log while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics
{
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics sInstance;

	private final Map<String, String> mUserProperties = new HashMap<>();
	private boolean mCollectionEnabled = true;

	private FirebaseAnalytics()
	{
	}

	public static synchronized FirebaseAnalytics getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public synchronized void logEvent(String name, Bundle params)
	{
		if (mCollectionEnabled)
		{
			Log.i(TAG, "event " + name + " " + (params != null ? params : "{}") + " properties " + mUserProperties);
		}
	}

	public synchronized void setUserProperty(String name, String value)
	{
		if (value == null)
		{
			mUserProperties.remove(name);
		}
		else
		{
			mUserProperties.put(name, value);
		}
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean enabled)
	{
		// Kept only in memory, so collection is enabled again after a restart, while Firebase
		// keeps this setting across app runs.
		mCollectionEnabled = enabled;
	}
}
