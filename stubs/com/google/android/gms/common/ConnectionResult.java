// Stands in for Play services' ConnectionResult (play-services-base, not served here).
package com.google.android.gms.common;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
