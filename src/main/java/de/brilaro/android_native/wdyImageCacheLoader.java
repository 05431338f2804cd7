package de.brilaro.android_native;

import de.brilaro.sohandler.SoContext;

/**
 * Use the loader classes here to ensure a proper loading of required native libraries.
 */
public class wdyImageCacheLoader {
    public static void load() {
        wdyNdkSupportLoader.load();
        SoContext.loadJNI("libwdyImageCache.so");
    }
}
