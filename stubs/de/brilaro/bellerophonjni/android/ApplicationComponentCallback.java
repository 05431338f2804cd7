// Stands in for the maker's hook that lets the native engine (bellerophon) free its caches when
// Android asks the app to trim memory; here it empties the bitmap pool.
package de.brilaro.bellerophonjni.android;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import de.brilaro.wdg.android.BitmapPoolFactory;

public class ApplicationComponentCallback implements ComponentCallbacks2 {
	private static ApplicationComponentCallback sRegistered;

	public static synchronized void register(Context context) {
		if (sRegistered == null) {
			sRegistered = new ApplicationComponentCallback();
			context.getApplicationContext().registerComponentCallbacks(sRegistered);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		if (level >= TRIM_MEMORY_RUNNING_LOW) {
			BitmapPoolFactory.getDefaultPool().trim();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
		BitmapPoolFactory.getDefaultPool().trim();
	}
}
