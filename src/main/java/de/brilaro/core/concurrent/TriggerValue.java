package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * A value with follow-up work: {@link #set(Object)} signals it, and jobs handed to
 * {@link #then(Job)} get the value through the runner once it is set (at once if it already is).
 */
public class TriggerValue<T> extends SimpleCondition {
    /**
     * Decides where a job runs, e.g. on the main thread or on a new thread.
     */
    public interface Runner {
        void run(Runnable runnable);
    }

    public interface Job<T> {
        void run(T value);
    }

    private final Runner mRunner;
    private List<Runnable> mPending = new ArrayList<>();
    private T mValue;

    /**
     * Jobs run directly on the setting (or the calling) thread.
     */
    public TriggerValue() {
        this(Runnable::run);
    }

    public TriggerValue(Runner runner) {
        mRunner = runner;
    }

    public void set(T value) {
        synchronized (this) {
            mValue = value;
        }
        signal();
    }

    @Override
    public void signal() {
        List<Runnable> jobs;
        synchronized (this) {
            super.signal();
            jobs = mPending;
            mPending = new ArrayList<>();
        }
        for (Runnable job : jobs) {
            mRunner.run(job);
        }
    }

    public boolean isSet() {
        return isSignaled();
    }

    public synchronized T get() throws InterruptedException {
        await();
        return mValue;
    }

    public synchronized T getUninterruptibly() {
        awaitUninterruptibly();
        return mValue;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        mValue = null;
    }

    public void then(Job<T> job) {
        Runnable r = () -> {
            T value;
            synchronized (TriggerValue.this) {
                value = mValue;
            }
            job.run(value);
        };
        synchronized (this) {
            if (!isSignaled()) {
                mPending.add(r);
                return;
            }
        }
        mRunner.run(r);
    }
}
