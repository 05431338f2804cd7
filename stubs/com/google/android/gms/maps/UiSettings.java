// Stands in for Play services Maps' UiSettings (play-services-maps, not served here).
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean mMyLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		mMyLocationButtonEnabled = enabled;
	}
}
