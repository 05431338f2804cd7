// Stands in for the loader of the maker's native text and vector engine (bellerophon): its work is
// done on the JVM by the stand-ins in bellerophonjni.api, so load only records the libraries.
package de.brilaro.bellerophonjni.android;

import de.brilaro.android_native.cairoLoader;
import de.brilaro.sohandler.SoContext;

public class loader {
	private static boolean sLoaded;

	public static synchronized void load() {
		if (sLoaded) {
			return;
		}
		cairoLoader.load();
		SoContext.loadJNI("libbellerophon.so");
		sLoaded = true;
	}
}
