package de.brilaro.core.concurrent;

import java.util.ArrayList;

/**
 * A settable future that notifies callbacks on cancellation.
 *
 * @param <V> the value type
 */
public final class SettableFuture<V> extends AbstractFuture<V> {
    private ArrayList<FutureCancelledCallback> mCallbacks;

    public interface FutureCancelledCallback {
        void onFutureCancelled(boolean mayInterruptIfRunning);
    }

    /**
     * Creates a new {@code SettableFuture} in the default state.
     */
    public static <V> SettableFuture<V> create() {
        return new SettableFuture<V>();
    }

    /**
     * Instances come only from create().
     */
    private SettableFuture() {
    }

    /**
     * @see AbstractFuture#set(Object)
     */
    @SuppressWarnings("JavadocReference")
    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    /**
     * @see AbstractFuture#setException(Throwable)
     */
    @SuppressWarnings("JavadocReference")
    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Callbacks run before super.cancel and regardless of its result, so they also fire for a
        // future that has already completed.
        if (mCallbacks != null) {
            synchronized (this) {
                for (int i = 0, size = mCallbacks.size(); i < size; i++) {
                    mCallbacks.get(i).onFutureCancelled(mayInterruptIfRunning);
                }
            }
        }
        return super.cancel(mayInterruptIfRunning);
    }
}
