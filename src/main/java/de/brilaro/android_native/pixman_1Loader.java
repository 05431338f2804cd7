package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class pixman_1Loader {
    public static void load() {
        SoContext.loadJNI("wdypixman-1.so");
    }
}
