// Stands in for Firebase Performance Monitoring's URL instrumentation (firebase-perf, not served
// here): the connection is used as it is.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection
{
	private FirebasePerfUrlConnection()
	{
	}

	public static Object instrument(Object connection)
	{
		return connection;
	}
}
