// Stands in for the Adjust SDK (com.adjust.sdk:adjust-android, not served here): no attribution
// server, so events and opened links are logged while the SDK is created and the app resumed.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public final class Adjust
{
	private static final String TAG = "Adjust";
	private static AdjustConfig sConfig;
	private static boolean sResumed;

	private Adjust()
	{
	}

	public static synchronized void onCreate(AdjustConfig config)
	{
		sConfig = config;
	}

	public static synchronized void onResume()
	{
		sResumed = true;
	}

	public static synchronized void onPause()
	{
		sResumed = false;
	}

	public static synchronized void trackEvent(AdjustEvent event)
	{
		if (sConfig == null)
		{
			Log.w(TAG, "event " + event + " dropped: Adjust not created");
			return;
		}
		if (sResumed || sConfig.isSendInBackground())
		{
			Log.i(TAG, "event " + event + " (" + sConfig.getEnvironment() + ")");
		}
	}

	public static synchronized void appWillOpenUrl(Uri url, Context context)
	{
		Log.i(TAG, "opened " + url);
	}
}
