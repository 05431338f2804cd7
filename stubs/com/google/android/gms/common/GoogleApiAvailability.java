// Stands in for Play services' GoogleApiAvailability (play-services-base, not served here): Play
// services are missing and cannot be installed from here.
package com.google.android.gms.common;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight
{
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return sInstance;
	}

	public Task<Void> makeGooglePlayServicesAvailable(Activity activity)
	{
		return Tasks.forException(new ApiException(new Status(ConnectionResult.SERVICE_MISSING, "Play services are not available")));
	}
}
