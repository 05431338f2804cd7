package de.brilaro.core.concurrent;

/**
 * A future callback that is also told the progress of a {@link ListenableProgressFuture}.
 */
public interface FutureProgressCallback<P, V> extends FutureCallback<V> {
    void onProgressUpdate(P progress);
}
