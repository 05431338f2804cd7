/*
 * Wraps one android.graphics.Path, created with the object and reached through getDelegate, for
 * drawing on the Android back end.
 */
package de.brilaro.wdg.android;

import android.graphics.Path;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPath;

public class AndroidPath implements IPath {
    private final Path mDelegate = new Path();

    public Path getDelegate() {
        return mDelegate;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }
}
