// Stands in for the maker's so-handler, which unpacks and loads the app's native libraries (.so):
// none of them can be had, their functions run on the JVM instead, so loadJNI keeps the names of the
// libraries asked for, in order and once each.
package de.brilaro.sohandler;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class SoContext {
	private static Context sContext;
	private static final Set<String> sLoaded = new LinkedHashSet<>();

	public static synchronized void initialize(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized void loadJNI(String soName) {
		sLoaded.add(soName);
	}
}
