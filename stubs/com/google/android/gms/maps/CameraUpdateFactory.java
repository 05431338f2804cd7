// Stands in for Play services Maps' CameraUpdateFactory (play-services-maps, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private static final float MAX_ZOOM = 21;

	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate((cur, w, h) -> new CameraPosition(latLng, zoom));
	}

	public static CameraUpdate newLatLng(LatLng latLng)
	{
		return new CameraUpdate((cur, w, h) -> new CameraPosition(latLng, cur.zoom));
	}

	public static CameraUpdate zoomTo(float zoom)
	{
		return new CameraUpdate((cur, w, h) -> new CameraPosition(cur.target, zoom));
	}

	/**
	 * Centres the bounds at the largest zoom that shows them inside the view less the padding.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
	{
		// Unlike the library, which refuses this update before the map has a size, this uses the
		// 1x1 starting size; bounds across the 180th meridian are measured the long way.
		return new CameraUpdate((cur, w, h) -> {
			double world0 = Projection.worldSize(0);
			double spanX = Math.abs(Projection.x(bounds.northeast.longitude, world0) - Projection.x(bounds.southwest.longitude, world0));
			double spanY = Math.abs(Projection.y(bounds.southwest.latitude, world0) - Projection.y(bounds.northeast.latitude, world0));
			double availX = Math.max(1, w - 2 * padding);
			double availY = Math.max(1, h - 2 * padding);
			double zoomX = spanX > 0 ? Math.log(availX / spanX) / Math.log(2) : MAX_ZOOM;
			double zoomY = spanY > 0 ? Math.log(availY / spanY) / Math.log(2) : MAX_ZOOM;
			float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
			return new CameraPosition(bounds.getCenter(), zoom);
		});
	}
}
