package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class zlibLoader {
    /**
     * Invoke this method to load the required native libraries.
     * Do not load them by yourself or any other third party loader.
     */
    public static void load() {

        // End of the loader chain: this loader loads no other library first.
        SoContext.loadJNI("wdyz.1.so");


    }
}
