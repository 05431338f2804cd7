package com.brilaro.wdg;

import java.nio.Buffer;

/**
 * A bitmap of the platform behind an {@link IGraphics}.
 */
public interface IBitmap extends IWDGObject {

    int getWidth();

    int getHeight();

    PixelFormat getPixelFormat();

    void eraseColor(int color);

    /**
     * Gives the pixel data to write into; the bitmap takes it over in {@link #unlockData()}.
     */
    Buffer lockData();

    void unlockData();

    /**
     * Frees the pixels; the bitmap must not be used afterwards.
     */
    void destroy();
}
