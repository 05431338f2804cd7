// Stands in for the Places SDK (com.google.android.libraries.places, not served here): keeps the
// API key it was set up with.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places
{
	private static String sApiKey;

	private Places()
	{
	}

	public static synchronized boolean isInitialized()
	{
		return sApiKey != null;
	}

	public static synchronized void initialize(Context context, String apiKey)
	{
		sApiKey = apiKey;
	}
}
