package com.brilaro.wdg.internal;

import de.brilaro.android_native.cairoLoader;
import de.brilaro.android_native.wdyNdkSupportLoader;
import de.brilaro.sohandler.SoContext;

/**
 * Loads the native libraries of the wdg graphics once; later calls return at once.
 */
public final class Native {
    private static boolean sLoaded;

    private Native() {
    }

    public static synchronized void ensure() {
        if (sLoaded) {
            return;
        }
        wdyNdkSupportLoader.load();
        cairoLoader.load();
        SoContext.loadJNI("libwdg.so");
        sLoaded = true;
    }
}
