// Stands in for Play services' LocationServices (play-services-location, not served here).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices
{
	private LocationServices()
	{
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
	{
		return new FusedLocationProviderClient(context);
	}
}
