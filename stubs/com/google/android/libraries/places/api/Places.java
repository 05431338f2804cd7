// Stands in for the Places SDK (com.google.android.libraries.places, not served here): keeps the
// API key it was set up with.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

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

	/**
	 * @throws IllegalStateException before initialize
	 */
	public static synchronized PlacesClient createClient(Context context)
	{
		if (sApiKey == null)
		{
			throw new IllegalStateException("Places must be initialized first");
		}
		return new PlacesClient();
	}
}
