// Stands in for Play services Maps' MapView (play-services-maps, not served here): an empty view
// whose map (no tiles) knows the view's size for its projection; the map is handed out on the main
// thread once created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
	private final GoogleMap mMap = new GoogleMap();
	private boolean mCreated;

	public MapView(Context context)
	{
		super(context);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		mCreated = true;
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
		mCreated = false;
	}

	public void onLowMemory()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.setViewSize(w, h);
	}

	/**
	 * The map, once onCreate was called.
	 */
	public void getMapAsync(OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mCreated)
			{
				callback.onMapReady(mMap);
			}
		});
	}
}
