package de.brilaro.core.concurrent;

import de.brilaro.core.lang.ProgressCallback;

import java.util.concurrent.Callable;

/**
 * A callable that reports its progress through itself; run by a {@link ListenableFutureTask},
 * which hands the progress on to the future's callbacks.
 */
public abstract class ProgressCallable<P, V> implements Callable<V>, ProgressCallback<P> {
    private volatile ListenableFutureTask<P, V> mTask;

    void attach(ListenableFutureTask<P, V> task) {
        mTask = task;
    }

    @Override
    public void notifyProgress(P progress) {
        ListenableFutureTask<P, V> task = mTask;
        if (task != null) {
            task.publishProgress(progress);
        }
    }

    @Override
    public void interrupt() {
        ListenableFutureTask<P, V> task = mTask;
        if (task != null) {
            task.cancel(true);
        } else {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isInterrupted() {
        ListenableFutureTask<P, V> task = mTask;
        return (task != null && task.isCancelled()) || Thread.currentThread().isInterrupted();
    }
}
