/*
 * Holds a transfer Mode chosen by the caller; AndroidPaint reads it through getMode and maps it by
 * name to Android's PorterDuff.Mode.
 */
package de.brilaro.wdg.android;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IXfermode;

/**
 * A Porter-Duff mode; AndroidPaint turns it into an android.graphics.PorterDuffXfermode.
 */
public class AndroidXfermode implements IXfermode {
    private final Mode mMode;

    public AndroidXfermode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }
}
