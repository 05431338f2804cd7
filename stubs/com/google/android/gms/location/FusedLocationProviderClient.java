// Stands in for Play services' FusedLocationProviderClient (play-services-location, not served
// here): hands on to the platform's LocationManager for the newest last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{
	private final Context mContext;

	FusedLocationProviderClient(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/**
	 * The newest last known location of all providers, null when there is none.
	 *
	 * @throws SecurityException without a location permission
	 */
	public Task<Location> getLastLocation()
	{
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true))
		{
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
			{
				best = l;
			}
		}
		return Tasks.forResult(best);
	}
}
