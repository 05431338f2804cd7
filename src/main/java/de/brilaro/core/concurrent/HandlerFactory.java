/*
 * Singleton that creates one Handler for the main looper on first request and returns that same
 * Handler on every later call.
 */
package de.brilaro.core.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands out the handler of the main thread.
 */
public final class HandlerFactory {
    private static final HandlerFactory sInstance = new HandlerFactory();
    private Handler mDefault;

    private HandlerFactory() {
    }

    public static HandlerFactory getInstance() {
        return sInstance;
    }

    public synchronized Handler getDefaultHandler() {
        // Created on first use; synchronized so callers on different threads share a single
        // Handler.
        if (mDefault == null) {
            mDefault = new Handler(Looper.getMainLooper());
        }
        return mDefault;
    }
}
