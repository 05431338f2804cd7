// Stands in for the Places SDK's Place (places, not served here).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place
{
	public enum Field
	{
		ID, NAME, LAT_LNG
	}

	private final LatLng mLatLng;

	public Place(LatLng latLng)
	{
		mLatLng = latLng;
	}

	public LatLng getLatLng()
	{
		return mLatLng;
	}
}
