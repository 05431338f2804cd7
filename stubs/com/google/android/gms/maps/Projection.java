// Stands in for Play services Maps' Projection (play-services-maps, not served here): Web
// Mercator between the map's camera and the view's pixels (256 px world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height)
	{
		mCamera = camera;
		mWidth = width;
		mHeight = height;
	}

	static double worldSize(float zoom)
	{
		return 256 * Math.pow(2, zoom);
	}

	static double x(double lng, double world)
	{
		return (lng + 180) / 360 * world;
	}

	static double y(double lat, double world)
	{
		double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
	}

	static double lng(double x, double world)
	{
		return x / world * 360 - 180;
	}

	static double lat(double y, double world)
	{
		double n = Math.PI - 2 * Math.PI * y / world;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public Point toScreenLocation(LatLng location)
	{
		double world = worldSize(mCamera.zoom);
		double dx = x(location.longitude, world) - x(mCamera.target.longitude, world);
		double dy = y(location.latitude, world) - y(mCamera.target.latitude, world);
		return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point)
	{
		double world = worldSize(mCamera.zoom);
		// Points past the world's left or right edge are not wrapped here, so the longitude handed
		// to LatLng can lie outside -180..180; the library's map repeats horizontally.
		double px = x(mCamera.target.longitude, world) + point.x - mWidth / 2.0;
		double py = y(mCamera.target.latitude, world) + point.y - mHeight / 2.0;
		return new LatLng(lat(py, world), lng(px, world));
	}

	public VisibleRegion getVisibleRegion()
	{
		LatLng sw = fromScreenLocation(new Point(0, mHeight));
		LatLng ne = fromScreenLocation(new Point(mWidth, 0));
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}
}
