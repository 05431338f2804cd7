/*
 * Picks one platform runtime when the class initializes and hands it out through getInstance. The
 * VM is detected from the runtime name or the class loader; on Android the implementation is
 * loaded reflectively by class name, otherwise a desktop stub keeps its directories under the
 * user's home folder and reports one screen. Callers then ask that instance for private and cache
 * directories and the screen list.
 */
package com.brilaro.wdg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RuntimeContext {

    private static RuntimeContext sRuntime;
    private static VM sVM;

    static{
        // Matching "ndroid" accepts either capitalisation of the first letter. Code loaded by
        // Robolectric's sandbox runs on Android's classes as well.
        if (System.getProperties().getProperty("java.runtime.name").contains("ndroid")
                || RuntimeContext.class.getClassLoader().getClass().getName().contains("robolectric")) {
            sVM = VM.ANDROID;
        } else {
            sVM = VM.JAVA_SE;
        }

        switch (sVM){
            case ANDROID:
                try {
                    // Any failure to load or instantiate the Android class is rethrown unchecked,
                    // so class initialization fails and RuntimeContext cannot be used.
                    sRuntime = (RuntimeContext) Class.forName("de.brilaro.wdg.android.AndroidRuntimeContext").newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                break;
            case JAVA_SE:
                sRuntime = new JavaRuntimeContext();
                break;
        }
    }

    public static RuntimeContext getInstance(){
        return sRuntime;
    }

    protected RuntimeContext() {

    }


    /**
     * Returns the virtual machine this code is running on.
     */
    public static VM getVirtualMachine() {
        return sVM;
    }

    /**
     * *********
     * Abstract
     * *********
     */

    public abstract File getPrivateDirectory();

    public abstract File getCacheDirectory();

    public abstract List<Screen> getScreens();

    public enum VM {
        ANDROID, JAVA_SE
    }

    /**
     * Inner class, so each Screen needs an enclosing RuntimeContext instance.
     */
    public class Screen {
        public Screen(int id, float density, Scalar<Scalar.UnitLength> w, Scalar<Scalar.UnitLength> h, boolean primary) {
            this.density=density;
        }

        private final float density;

        /**
         * Multiplies and truncates toward zero. Example: density 1.5 and 10.4 dip give 15.6,
         * returned as 15.
         */
        public final int dipToPix(float dip) {
            return (int) (density * dip);
        }
    }

    private static class JavaRuntimeContext extends RuntimeContext {
        private File mAppDir;
        private File mCacheDir;
        private File mPrivateDir;
        private List<Screen> mScreens;

        private JavaRuntimeContext() {
            super();
            init("de.brilaro.runtimestub");
        }

        /**
         * Builds app, cache and data folders under user.home; mkdirs leaves existing folders
         * alone, so later runs reuse them.
         */
        public void init(String mainPackageName) {
            File userDir = new File(System.getProperty("user.home"));
            mAppDir = new File(userDir, mainPackageName);
            mAppDir.mkdirs();

            mCacheDir = new File(mAppDir, "cache");
            mCacheDir.mkdirs();

            mPrivateDir = new File(mAppDir, "data");
            mPrivateDir.mkdirs();

            mScreens = new ArrayList<>();
            // A single primary 1024 by 768 pixel screen at density 1, then wrapped read-only so
            // callers cannot alter the list.
            mScreens.add(new Screen(0, 1.f, Scalar.UnitLength.length(1024, Scalar.UnitLength.Pixel), Scalar.UnitLength.length(768, Scalar.UnitLength.Pixel), true));
            mScreens = Collections.unmodifiableList(mScreens);
        }

        @Override
        public File getPrivateDirectory() {
            return mPrivateDir;
        }

        @Override
        public File getCacheDirectory() {
            return mCacheDir;
        }

        @Override
        public List<Screen> getScreens() {
            return mScreens;
        }
    }
}
