/*
 * Holds a one-shot result guarded by the future's own monitor. set, setException and cancel each
 * go through complete, which records the outcome once, wakes threads blocked in get and hands the
 * outcome to every callback registered so far. Callbacks added after completion run at once on the
 * thread that adds them, and the get methods block on wait until completion.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed from outside through set, setException or cancel; the first completion wins.
 */
public abstract class AbstractFuture<V> implements ListenableFuture<V> {
    private boolean mDone;
    private boolean mCancelled;
    private V mValue;
    private Throwable mError;
    /**
     * Callbacks waiting for completion; complete empties the list, and addCallback adds nothing to
     * it once the future is done.
     */
    private final List<FutureCallback<Object>> mCallbacks = new ArrayList<>();

    protected boolean set(V value) {
        return complete(value, null, false);
    }

    protected boolean setException(Throwable throwable) {
        return complete(null, throwable, false);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation stores a CancellationException as the error, so callbacks see it in
        // onFailure.
        return complete(null, new CancellationException(), true);
    }

    private boolean complete(V value, Throwable error, boolean cancelled) {
        List<FutureCallback<Object>> callbacks;
        synchronized (this) {
            // Only the first completion counts; later calls return false and change nothing.
            if (mDone) {
                return false;
            }
            mDone = true;
            mValue = value;
            mError = error;
            mCancelled = cancelled;
            notifyAll();
            // The list is copied and cleared under the lock and then run outside it, so callback
            // code never runs while this monitor is held.
            callbacks = new ArrayList<>(mCallbacks);
            mCallbacks.clear();
        }
        for (FutureCallback<Object> cb : callbacks) {
            dispatch(cb);
        }
        return true;
    }

    private void dispatch(FutureCallback<Object> cb) {
        if (mError != null) {
            cb.onFailure(mError);
        } else {
            cb.onSuccess(mValue);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addCallback(FutureCallback<?> c) {
        FutureCallback<Object> callback = (FutureCallback<Object>) c;
        synchronized (this) {
            if (!mDone) {
                mCallbacks.add(callback);
                return;
            }
        }
        dispatch(callback);
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!mDone) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so each wakeup waits only for the time that is left: with a
        // 2 s timeout and a wakeup after 0.5 s, the next wait is 1.5 s.
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!mDone) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private V result() throws ExecutionException {
        if (mCancelled) {
            // A cancellation is thrown as it is; any other error is wrapped in ExecutionException.
            throw (CancellationException) mError;
        }
        if (mError != null) {
            throw new ExecutionException(mError);
        }
        return mValue;
    }
}
