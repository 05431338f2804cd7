package de.brilaro.android.core.api;

import android.os.Build;

/**
 * The Android API level the app runs on.
 */
public class API {
	public static final int SDK_CURRENT = Build.VERSION.SDK_INT;

	/** Android 3.0 (API 11) or later. */
	public static boolean isHoneycomb() {
		return SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
