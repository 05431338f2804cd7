/*
 * Lends ARGB_8888 bitmaps through one lazily created pool and takes them back for reuse by exact
 * width and height. obtain prefers a kept bitmap and otherwise allocates; release keeps a bitmap
 * only while pooling is on, holds at most eight, and recycles what it refuses.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * The pool that lends bitmaps for reuse; with pooling disabled it hands out new ones only.
 */
public final class BitmapPoolFactory {
    /**
     * volatile so that disablePooling is seen by release calls on other threads.
     */
    private static volatile boolean sPooling = true;
    private static AbsAndroidPool sDefault;

    private BitmapPoolFactory() {
    }

    public static void disablePooling() {
        sPooling = false;
    }

    public static synchronized AbsAndroidPool getDefaultPool() {
        if (sDefault == null) {
            sDefault = new AndroidPool();
        }
        return sDefault;
    }

    public abstract static class AbsAndroidPool {
        protected boolean mDebug;

        public void setDebug(boolean debug) {
            mDebug = debug;
        }

        public abstract Bitmap obtain(int width, int height);

        public abstract void release(Bitmap bitmap);

        /**
         * Frees the bitmaps kept for reuse.
         */
        public abstract void trim();
    }

    private static final class AndroidPool extends AbsAndroidPool {
        private static final int MAX = 8;
        private final ArrayDeque<Bitmap> mFree = new ArrayDeque<>();

        @Override
        public synchronized Bitmap obtain(int width, int height) {
            for (Iterator<Bitmap> it = mFree.iterator(); it.hasNext(); ) {
                Bitmap b = it.next();
                // Only an exact size match is reused; a kept bitmap that was recycled elsewhere is
                // skipped and stays in the queue.
                if (b.getWidth() == width && b.getHeight() == height && !b.isRecycled()) {
                    it.remove();
                    // Cleared to all-zero pixels, which are transparent in ARGB_8888, so the
                    // borrower starts as it would with a new bitmap.
                    b.eraseColor(0);
                    return b;
                }
            }
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public synchronized void release(Bitmap bitmap) {
            // Recycled or immutable bitmaps cannot be reused, and with pooling disabled nothing is
            // kept.
            if (!sPooling || bitmap.isRecycled() || !bitmap.isMutable()) {
                bitmap.recycle();
                return;
            }
            if (mFree.size() >= MAX) {
                // With eight bitmaps already kept, the oldest is dropped, so the newest releases
                // survive.
                mFree.removeFirst();
            }
            mFree.addLast(bitmap);
        }

        @Override
        public synchronized void trim() {
            mFree.clear();
        }
    }
}
