/*
 * Extends FutureTask so that callbacks learn its outcome: callbacks added before completion are
 * kept in a list, and done() sets the finished flag under the list's lock and then dispatches each
 * saved callback once. Callbacks added after that are dispatched at once on the adding thread.
 * dispatch reads the outcome through get() and maps it to onSuccess or onFailure. Progress from an
 * attached ProgressCallable goes only to the callbacks that are FutureProgressCallbacks.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A future task that tells its callbacks the outcome and, for a {@link ProgressCallable}, the
 * progress.
 */
public class ListenableFutureTask<P, V> extends FutureTask<V> implements ListenableProgressFuture<P, V> {
    private final List<FutureCallback<Object>> mCallbacks = new ArrayList<>();
    /**
     * Set by done() and read only under the mCallbacks lock, so a callback is either queued before
     * done() takes its copy or dispatched directly, never both and never neither.
     */
    private boolean mFinished;

    public ListenableFutureTask(Callable<V> callable) {
        super(callable);
        // Hands this task to the progress callable so its notifyProgress reaches publishProgress.
        if (callable instanceof ProgressCallable) {
            //noinspection unchecked
            ((ProgressCallable<P, V>) callable).attach(this);
        }
    }

    public ListenableFutureTask(Runnable runnable, V result) {
        super(runnable, result);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addCallback(FutureCallback<?> c) {
        FutureCallback<Object> callback = (FutureCallback<Object>) c;
        synchronized (mCallbacks) {
            if (!mFinished) {
                mCallbacks.add(callback);
                return;
            }
        }
        // Runs outside the lock, so a slow callback does not hold up other threads adding
        // callbacks.
        dispatch(callback);
    }

    @SuppressWarnings("unchecked")
    void publishProgress(P progress) {
        List<FutureCallback<Object>> callbacks;
        synchronized (mCallbacks) {
            // Copied so callbacks run without the lock; a callback added during this loop misses
            // this update.
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (FutureCallback<Object> cb : callbacks) {
            if (cb instanceof FutureProgressCallback) {
                ((FutureProgressCallback<P, Object>) (Object) cb).onProgressUpdate(progress);
            }
        }
    }

    @Override
    protected void done() {
        List<FutureCallback<Object>> callbacks;
        synchronized (mCallbacks) {
            mFinished = true;
            // The list is copied and then cleared, so done() does not keep references to callbacks
            // it has already taken.
            callbacks = new ArrayList<>(mCallbacks);
            mCallbacks.clear();
        }
        for (FutureCallback<Object> cb : callbacks) {
            dispatch(cb);
        }
    }

    private void dispatch(FutureCallback<Object> cb) {
        V value;
        try {
            // Reached only after completion, so get() returns without waiting.
            value = get();
        } catch (CancellationException e) {
            cb.onFailure(e);
            return;
        } catch (ExecutionException e) {
            // Passes on the task's own exception, not the ExecutionException wrapping it.
            cb.onFailure(e.getCause());
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cb.onFailure(e);
            return;
        }
        cb.onSuccess(value);
    }
}
