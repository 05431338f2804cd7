package de.brilaro.core.concurrent;

/**
 * A listenable future that reports progress to those callbacks that are
 * {@link FutureProgressCallback}s.
 */
public interface ListenableProgressFuture<P, V> extends ListenableFuture<V> {
}
