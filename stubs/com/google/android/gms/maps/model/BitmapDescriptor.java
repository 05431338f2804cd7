// Stands in for Play services Maps' BitmapDescriptor (play-services-maps, not served here): the
// image a marker shows, by resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	final int resourceId;

	BitmapDescriptor(int resourceId)
	{
		this.resourceId = resourceId;
	}
}
