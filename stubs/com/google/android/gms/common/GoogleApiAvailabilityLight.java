// Stands in for Play services' GoogleApiAvailabilityLight (play-services-basement, not served
// here): the device has no Play services app.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight
{
	/**
	 * The Play services version this code was written against.
	 */
	public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

	public int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * The installed Play services app's version, 0 when there is none.
	 */
	public int getApkVersion(Context context)
	{
		return 0;
	}

	public int getClientVersion(Context context)
	{
		return GOOGLE_PLAY_SERVICES_VERSION_CODE;
	}

	public String getErrorString(int errorCode)
	{
		switch (errorCode)
		{
			case ConnectionResult.SUCCESS:
				return "SUCCESS";
			case ConnectionResult.SERVICE_MISSING:
				return "SERVICE_MISSING";
			default:
				return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}
}
