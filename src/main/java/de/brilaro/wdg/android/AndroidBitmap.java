/*
 * Adapts an Android Bitmap to the IBitmap interface. Bitmaps from create come from the default
 * bitmap pool and go back to it in destroy. Foreign IBitmaps are turned into pool bitmaps by
 * copying their locked pixels. Pixel access works on a copy: lockData copies the pixels into a
 * heap buffer and unlockData writes that buffer back, so changes appear only after unlock and only
 * on a mutable bitmap.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.PixelFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An {@link IBitmap} over an android.graphics.Bitmap.
 */
public class AndroidBitmap implements IBitmap {
    private Bitmap mDelegate;
    /**
     * The buffer handed out by lockData, or null when not locked.
     */
    private ByteBuffer mLocked;

    public AndroidBitmap(Bitmap delegate) {
        mDelegate = delegate;
    }

    public static AndroidBitmap wrap(Bitmap bitmap) {
        // Null stays null, so decoder results can be wrapped without a check.
        return bitmap == null ? null : new AndroidBitmap(bitmap);
    }

    public static AndroidBitmap create(int width, int height) {
        return new AndroidBitmap(BitmapPoolFactory.getDefaultPool().obtain(width, height));
    }

    /**
     * The bitmap itself when it is an AndroidBitmap, else a copy of its pixels.
     */
    public static AndroidBitmap createAndroidBitmap(IBitmap bitmap) {
        if (bitmap instanceof AndroidBitmap) {
            return (AndroidBitmap) bitmap;
        }
        // The copy takes its size from the source and its pixel layout from the pool. Rewind makes
        // the copy start at the first byte whatever the buffer's position.
        AndroidBitmap ret = create(bitmap.getWidth(), bitmap.getHeight());
        Buffer src = bitmap.lockData();
        try {
            src.rewind();
            ret.mDelegate.copyPixelsFromBuffer(src);
        } finally {
            // Unlock runs even if copying fails, so the source is not left locked.
            bitmap.unlockData();
        }
        return ret;
    }

    public Dimension getDimension() {
        return new Dimension(getWidth(), getHeight());
    }

    public Bitmap getDelegate() {
        return mDelegate;
    }

    /** The wrapped Android bitmap (the same as getDelegate()). */
    public Bitmap getPlatformBitmap() {
        return getDelegate();
    }

    public Bitmap unwrap() {
        return mDelegate;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

    @Override
    public int getWidth() {
        return mDelegate.getWidth();
    }

    @Override
    public int getHeight() {
        return mDelegate.getHeight();
    }

    @Override
    public PixelFormat getPixelFormat() {
        // ALPHA_8 reports GRAY8; any other config reports N32.
        return mDelegate.getConfig() == Bitmap.Config.ALPHA_8 ? PixelFormat.GRAY8 : PixelFormat.N32;
    }

    @Override
    public void eraseColor(int color) {
        mDelegate.eraseColor(color);
    }

    @Override
    public synchronized Buffer lockData() {
        // Allocates a fresh buffer of the full byte count on each call; a second lock replaces the
        // first buffer without writing it back.
        mLocked = ByteBuffer.allocate(mDelegate.getByteCount());
        mDelegate.copyPixelsToBuffer(mLocked);
        mLocked.rewind();
        return mLocked;
    }

    @Override
    public synchronized void unlockData() {
        // Without a prior lock this does nothing.
        if (mLocked != null) {
            mLocked.rewind();
            // On an immutable bitmap the buffer is discarded, since copyPixelsFromBuffer needs a
            // mutable one.
            if (mDelegate.isMutable()) {
                mDelegate.copyPixelsFromBuffer(mLocked);
            }
            mLocked = null;
        }
    }

    public void recycle() {
        mDelegate.recycle();
    }

    /**
     * Gives the pixels back to the bitmap pool.
     */
    @Override
    public void destroy() {
        BitmapPoolFactory.getDefaultPool().release(mDelegate);
    }
}
