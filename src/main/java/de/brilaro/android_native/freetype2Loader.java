package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class freetype2Loader {
    /**
     * Invoke this method to load the required native libraries.
     * Do not load them by yourself or any other third party loader.
     */
    public static void load() {
        // The png library, and zlib through it, load before wdyfreetype.so itself.
        libpngLoader.load();

        SoContext.loadJNI("wdyfreetype.so");


    }
}
