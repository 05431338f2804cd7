/*
 * Adapts FutureCallback so that subclasses handle the outcome on the Android main thread:
 * onSuccess and onFailure wrap the handling in a Runnable and post it, and onFinished runs after
 * the outcome handler even if that throws.
 */
package de.brilaro.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.log.Log;

import java.util.concurrent.CancellationException;

/**
 * A future callback whose handlers run on the main thread: onCompleted or onFailed (onCancelled
 * for a cancelled future), then onFinished.
 */
public abstract class PostFutureCallback<V> implements FutureCallback<V> {

    @Override
    public final void onSuccess(final V result) {
        post(() -> {
            try {
                onCompleted(result);
            } finally {
                onFinished();
            }
        });
    }

    @Override
    public final void onFailure(final Throwable t) {
        post(() -> {
            try {
                if (t instanceof CancellationException) {
                    // A cancelled future has no result, so onCancelled is given null.
                    onCancelled(null);
                } else {
                    onFailed(t);
                }
            } finally {
                onFinished();
            }
        });
    }

    private static void post(Runnable r) {
        // Already on the main thread: the handlers run at once, before onSuccess or onFailure
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    protected void onCompleted(V result) {
    }

    /**
     * By default a failure is logged.
     */
    protected void onFailed(Throwable t) {
        Log.e(getClass(), "future failed", t);
    }

    protected void onCancelled(V result) {
    }

    public void onFinished() {
    }
}
