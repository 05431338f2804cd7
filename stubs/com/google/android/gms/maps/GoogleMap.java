// Stands in for Play services Maps' GoogleMap (play-services-maps, not served here): no tiles are
// drawn; the map keeps its camera and markers, projects with the view's size, and each camera move
// ends with the idle callback.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner
{
	public interface OnMyLocationButtonClickListener
	{
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraIdleListener
	{
		void onCameraIdle();
	}

	public interface OnCameraMoveListener
	{
		void onCameraMove();
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private int mWidth = 1;
	private int mHeight = 1;
	private OnCameraIdleListener mIdleListener;
	private OnCameraMoveListener mMoveListener;
	private OnMyLocationButtonClickListener mMyLocationButtonListener;
	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private boolean mMyLocationEnabled;

	void setViewSize(int width, int height)
	{
		mWidth = Math.max(1, width);
		mHeight = Math.max(1, height);
	}

	public void moveCamera(CameraUpdate update)
	{
		// The library reports camera moves and idle asynchronously; here the camera changes at
		// once and both listeners run inside this call, before it returns.
		mCamera = update.move.apply(mCamera, mWidth, mHeight);
		if (mMoveListener != null)
		{
			mMoveListener.onCameraMove();
		}
		if (mIdleListener != null)
		{
			mIdleListener.onCameraIdle();
		}
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	/**
	 * Moves at once, so the animation always finishes.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback)
	{
		moveCamera(update);
		if (callback != null)
		{
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition()
	{
		return mCamera;
	}

	public Projection getProjection()
	{
		return new Projection(mCamera, mWidth, mHeight);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	@Override
	public void removeMarker(Marker marker)
	{
		mMarkers.remove(marker);
	}

	/**
	 * Removes every marker.
	 */
	public void clear()
	{
		mMarkers.clear();
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener)
	{
		mIdleListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener)
	{
		mMoveListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		mInfoWindowClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
	{
		mMyLocationButtonListener = listener;
	}

	/**
	 * The library throws SecurityException without a location permission; this only stores the
	 * flag, and no location dot or button is shown.
	 */
	public void setMyLocationEnabled(boolean enabled)
	{
		mMyLocationEnabled = enabled;
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}
}
