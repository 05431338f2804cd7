package de.brilaro.grendel.integration;

import android.graphics.Bitmap;

/**
 * A bitmap region given to the scene as the content of an image element.
 */
public class Input {
    private Bitmap mBitmap;
    private final double[] mRegion;

    public Input(Bitmap bitmap, double[] ltrbRegion) {
        mBitmap = bitmap;
        mRegion = ltrbRegion;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * {left, top, right, bottom} in pixels of the bitmap; all zero for the whole bitmap.
     */
    public double[] getRegion() {
        return mRegion.clone();
    }

    /**
     * Releases the bitmap; the input shows nothing afterwards.
     */
    public void delete() {
        mBitmap = null;
    }
}
