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

        // zlib, through zlibLoader, loads before the png library that needs it; callers get both.
        zlibLoader.load();
        SoContext.loadJNI("wdypng16.so");


    }
}
