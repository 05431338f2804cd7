package com.brilaro.wdg.bitmap;

import std.Optional;

/**
 * A bitmap that loads in the background and reports its life to a callback; loading pauses while
 * its owner is not shown.
 */
public class AsyncBitmap {
    private final BitmapResultLifecycleCallback mCallback;
    private boolean mPaused = true;

    private AsyncBitmap(BitmapResultLifecycleCallback callback) {
        mCallback = callback;
    }

    public interface BitmapResultLifecycleCallback {
        void onLoadStart();

        /**
         * Progress of the load, 0..1.
         */
        void onLoading(float progress);

        void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, Optional<?> oWhat);

        void onDestroy();
    }

    public static AsyncBitmap create(BitmapResultLifecycleCallback callback) {
        return new AsyncBitmap(callback);
    }

    public synchronized void onPause() {
        mPaused = true;
    }

    public synchronized void onResume() {
        mPaused = false;
    }
}
