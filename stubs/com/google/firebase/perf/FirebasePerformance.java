// Stands in for Firebase Performance Monitoring (firebase-perf, not served here): traces are timed
// locally and logged.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance
{
	private static final FirebasePerformance INSTANCE = new FirebasePerformance();

	private FirebasePerformance()
	{
	}

	public static FirebasePerformance getInstance()
	{
		return INSTANCE;
	}

	public Trace newTrace(String name)
	{
		return new Trace(name);
	}
}
