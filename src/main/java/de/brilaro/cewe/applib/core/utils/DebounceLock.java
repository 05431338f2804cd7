package de.brilaro.cewe.applib.core.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

/**
 * A lock against double taps: an action runs only when the lock is free, and the lock can stay
 * held for a while after the action, so taps in that window are dropped.
 */
public class DebounceLock {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private final Semaphore mSemaphore = new Semaphore(1);

    /**
     * Takes the lock if it is free.
     *
     * @return true if the caller holds the lock now
     */
    public boolean tryLock() {
        return mSemaphore.tryAcquire();
    }

    /**
     * Waits until the lock is free and takes it.
     */
    public void lock() throws InterruptedException {
        mSemaphore.acquire();
    }

    public void unlock() {
        mSemaphore.release();
    }

    /**
     * Releases the lock after the given time.
     */
    public void unlockDelayed(long millis) {
        sHandler.postDelayed(this::unlock, millis);
    }

    /**
     * Runs the action if the lock is free; the lock stays held for the given time after it.
     */
    public void tryDebounced(long millis, Runnable action) {
        if (!tryLock()) {
            return;
        }
        try {
            action.run();
        } finally {
            unlockDelayed(millis);
        }
    }

    /**
     * Runs the action if the lock is free and releases the lock right after it.
     */
    public void tryLocked(Runnable action) {
        if (!tryLock()) {
            return;
        }
        try {
            action.run();
        } finally {
            unlock();
        }
    }
}
