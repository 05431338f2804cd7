// Stands in for Play services Maps' GoogleMap (play-services-maps, not served here): no tiles are
// drawn; the map keeps its camera, and each camera move ends with the idle callback.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap
{
	public interface OnMyLocationButtonClickListener
	{
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraIdleListener
	{
		void onCameraIdle();
	}

	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraIdleListener mIdleListener;
	private OnMyLocationButtonClickListener mMyLocationButtonListener;
	private boolean mMyLocationEnabled;

	public void moveCamera(CameraUpdate update)
	{
		mCamera = update.position;
		if (mIdleListener != null)
		{
			mIdleListener.onCameraIdle();
		}
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public CameraPosition getCameraPosition()
	{
		return mCamera;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener)
	{
		mIdleListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
	{
		mMyLocationButtonListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		mMyLocationEnabled = enabled;
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}
}
