// Stands in for Play services' GoogleApiClient (play-services-base, not served here): the
// connection-failure callback activities implement.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient
{
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult connectionResult);
	}
}
