package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class libpngLoader {
    /**
     * Invoke this method to load the required native libraries.
     * Do not load them by yourself or any other third party loader.
     */
    public static void load() {

        SoContext.loadJNI("wdypng16.so");
        // Loads the png library first, then zlib through zlibLoader; callers get both.
        zlibLoader.load();


    }
}
