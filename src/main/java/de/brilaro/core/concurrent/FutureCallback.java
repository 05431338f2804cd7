package de.brilaro.core.concurrent;

/**
 * Told the outcome of a {@link ListenableFuture}. A cancelled future reports a
 * CancellationException to onFailure.
 */
public interface FutureCallback<V> {
    void onSuccess(V result);

    void onFailure(Throwable t);
}
