// Stands in for Play services Maps' Marker (play-services-maps, not served here): a marker on the
// map until removed.
package com.google.android.gms.maps.model;

public final class Marker
{
	public interface Owner
	{
		void removeMarker(Marker marker);
	}

	private final Owner mOwner;
	private LatLng mPosition;
	private final String mTitle;
	private BitmapDescriptor mIcon;
	private boolean mInfoWindowShown;

	public Marker(Owner owner, MarkerOptions options)
	{
		mOwner = owner;
		mPosition = options.position;
		mTitle = options.title;
		mIcon = options.icon;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public void setPosition(LatLng position)
	{
		mPosition = position;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setIcon(BitmapDescriptor icon)
	{
		mIcon = icon;
	}

	/**
	 * Only sets a flag here; Play services also shows the info window on the map.
	 */
	public void showInfoWindow()
	{
		mInfoWindowShown = true;
	}

	public void hideInfoWindow()
	{
		mInfoWindowShown = false;
	}

	public boolean isInfoWindowShown()
	{
		return mInfoWindowShown;
	}

	public void remove()
	{
		mOwner.removeMarker(this);
	}
}
