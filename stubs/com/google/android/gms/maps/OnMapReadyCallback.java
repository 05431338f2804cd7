// Stands in for Play services Maps' OnMapReadyCallback (play-services-maps, not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
