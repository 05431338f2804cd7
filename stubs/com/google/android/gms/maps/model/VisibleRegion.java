// Stands in for Play services Maps' VisibleRegion (play-services-maps, not served here).
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds)
	{
		this.latLngBounds = latLngBounds;
	}
}
