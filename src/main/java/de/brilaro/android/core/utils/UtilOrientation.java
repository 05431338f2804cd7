/*
 * Tells whether the context's current resource configuration is landscape; every other orientation
 * value gives false.
 */
package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The device's orientation.
 */
public class UtilOrientation {

	public static boolean isDeviceInLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
