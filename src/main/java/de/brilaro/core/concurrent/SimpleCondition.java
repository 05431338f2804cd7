package de.brilaro.core.concurrent;

/**
 * A flag that threads can wait for: once signaled, waiting ends until the next reset.
 */
public class SimpleCondition {
    private boolean mSignaled;

    public synchronized boolean isSignaled() {
        return mSignaled;
    }

    public void signal() {
        synchronized (this) {
            mSignaled = true;
            notifyAll();
        }
    }

    public synchronized void reset() {
        mSignaled = false;
    }

    public synchronized void await() throws InterruptedException {
        while (!mSignaled) {
            wait();
        }
    }

    /**
     * Waits like await, but an interrupt does not end the wait; the interrupt flag is restored
     * afterwards.
     */
    public void awaitUninterruptibly() {
        boolean interrupted = false;
        synchronized (this) {
            while (!mSignaled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
