package de.brilaro.core.concurrent;

import java.util.concurrent.Future;

/**
 * A future that tells callbacks its outcome. A callback added after completion is called at once.
 * The callback gets the value as it is (callers type it for the value they expect, e.g. Void for
 * a task that returns null).
 */
public interface ListenableFuture<V> extends Future<V> {
    void addCallback(FutureCallback<?> callback);
}
