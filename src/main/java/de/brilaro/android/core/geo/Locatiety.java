/*
 * Reports whether GPS or network location is switched on, and delivers the device's location
 * through a future. The future is completed at once with a recent enough cached fix or with a
 * failure. Otherwise it waits for a single update from one provider, with a delayed task on the
 * main thread that removes the listener and fails the future after the timeout.
 */
package de.brilaro.android.core.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;

import de.brilaro.android.core.concurrent.main;

/**
 * The device's location from the system's location providers.
 */
public class Locatiety {

	/** Whether any location provider (GPS or network) is switched on. */
	public static boolean isLocationServiceAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The last known location if it is at most maxAgeMillis old, else the next location a
	 * provider reports; fails after timeoutMillis or without permission or provider.
	 */
	@SuppressLint("MissingPermission")
	public static ListenableFuture<Location> getLocation(Context context, long maxAgeMillis, long timeoutMillis) {
		SettableFuture<Location> future = SettableFuture.create();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Fails before touching any provider when neither GPS nor network is on, so the caller
		// gets an already failed future.
		if (lm == null || !isLocationServiceAvailable(context)) {
			future.setException(new IllegalStateException("no location provider is enabled"));
			return future;
		}
		try {
			Location best = null;
			// Only enabled providers are asked, and the fix with the newest time among them wins.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			// With maxAgeMillis 60000, a fix taken 30000 ms ago is returned directly, while one
			// taken 90000 ms ago falls through to a fresh request.
			if (best != null && System.currentTimeMillis() - best.getTime() <= maxAgeMillis) {
				future.set(best);
				return future;
			}
			// Network is preferred when on; otherwise GPS is used, which must be on because the
			// availability check passed.
			String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					lm.removeUpdates(this);
					future.set(location);
				}

				@Override
				public void onStatusChanged(String p, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String p) {
				}

				@Override
				public void onProviderDisabled(String p) {
				}
			};
			// Updates go to the main looper, so the listener runs on the main thread whatever
			// thread called getLocation.
			lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
			main.runDelayed(timeoutMillis, () -> {
				lm.removeUpdates(listener);
				future.setException(new java.util.concurrent.TimeoutException("no location within " + timeoutMillis + " ms"));
			});
		} catch (SecurityException e) {
			future.setException(e);
		}
		return future;
	}
}
