// Stands in for Firebase Performance Monitoring's Trace (firebase-perf, not served here): logs the
// time between start and stop.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class Trace
{
	private final String mName;
	private long mStart = -1;

	public Trace(String name)
	{
		mName = name;
	}

	public void start()
	{
		mStart = SystemClock.elapsedRealtime();
	}

	public void stop()
	{
		if (mStart >= 0)
		{
			Log.d("FirebasePerformance", mName + " took " + (SystemClock.elapsedRealtime() - mStart) + " ms");
			mStart = -1;
		}
	}
}
