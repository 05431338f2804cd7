package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class wdyNdkSupportLoader {
    /**
     * Invoke this method to load the required native libraries.
     * Do not load them by yourself or any other third party loader.
     */
    public static void load() {
        // The jni and vut loaders run first, then the C++ runtime before libwdyNdkSupport.so.
        wdyJniLoader.load();
        vutLoader.load();

        SoContext.loadJNI("libc++_shared.so");
        SoContext.loadJNI("libwdyNdkSupport.so");


    }
}
