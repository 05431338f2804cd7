package de.brilaro.android.core.app2.service;

import android.util.Log;

import std.services.services.ServiceCrashHandler;

/**
 * The crash handler of the app: like {@link ServiceCrashHandler}, and each crash also goes to the
 * android log before it is handed on.
 */
public class ServiceAndroidCrashHandler extends ServiceCrashHandler {
	private static final String TAG = "Crash";

	public ServiceAndroidCrashHandler() {
		addCrashListener((thread, throwable) -> Log.e(TAG, "uncaught in thread " + thread.getName(), throwable));
	}
}
