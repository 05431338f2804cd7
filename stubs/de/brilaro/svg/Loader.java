// Stands in for the loader of the maker's native SVG engine: the engine here is AndroidSVG
// (SVGEngine), so init only records the library that would have been loaded.
package de.brilaro.svg;

import de.brilaro.android_native.cairoLoader;
import de.brilaro.sohandler.SoContext;

final class Loader {
	private static boolean sDone;

	private Loader() {
	}

	static synchronized void init() {
		if (sDone) {
			return;
		}
		cairoLoader.load();
		SoContext.loadJNI("libwdysvg.so");
		sDone = true;
	}
}
