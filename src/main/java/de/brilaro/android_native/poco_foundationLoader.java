package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class poco_foundationLoader {
    public static void load() {
        SoContext.loadJNI("libPocoFoundation.so");
    }
}
