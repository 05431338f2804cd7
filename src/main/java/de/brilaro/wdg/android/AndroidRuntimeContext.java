/*
 * Supplies directories and screen data from an Android Context. Until init is called, both
 * directories are null and the screen list is empty.
 */
package de.brilaro.wdg.android;

import android.content.Context;
import android.util.DisplayMetrics;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.Scalar;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The RuntimeContext on Android: the app's directories and its display. RuntimeContext creates it
 * by name; the app hands it its context with {@link #init(Context)}.
 */
public class AndroidRuntimeContext extends RuntimeContext {
    private File mPrivateDir;
    private File mCacheDir;
    private List<Screen> mScreens = Collections.emptyList();

    public AndroidRuntimeContext() {
        super();
    }

    public void init(Context context) {
        mPrivateDir = context.getFilesDir();
        mCacheDir = context.getCacheDir();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The display is reported as a single screen with id 0, its density, and its width and
        // height in pixels.
        mScreens = Collections.singletonList(new Screen(0, dm.density,
                Scalar.UnitLength.length(dm.widthPixels, Scalar.UnitLength.Pixel),
                Scalar.UnitLength.length(dm.heightPixels, Scalar.UnitLength.Pixel), true));
    }

    /**
     * init sets the cache directory too, so an override made before init is lost; call this after
     * init.
     */
    public void setCacheDirectory(File dir) {
        mCacheDir = dir;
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
