package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class cairoLoader {
    /**
     * Invoke this method to load the required native libraries.
     * Do not load them by yourself or any other third party loader.
     */
    public static void load() {
        // Dependencies load before wdycairo.so itself; keep this order when adding libraries here.
        pixman_1Loader.load();
        freetype2Loader.load();
        libpngLoader.load();

        SoContext.loadJNI("wdycairo.so");


    }
}
