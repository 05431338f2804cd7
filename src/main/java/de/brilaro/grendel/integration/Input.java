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
     * The width of the region in pixels, the bitmap's when the region is all zero.
     */
    public int getWidth() {
        return mRegion[2] > mRegion[0] ? (int) (mRegion[2] - mRegion[0]) : mBitmap == null ? 0 : mBitmap.getWidth();
    }

    public int getHeight() {
        return mRegion[3] > mRegion[1] ? (int) (mRegion[3] - mRegion[1]) : mBitmap == null ? 0 : mBitmap.getHeight();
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
