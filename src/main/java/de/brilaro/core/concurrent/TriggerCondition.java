package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition with follow-up work: jobs handed to {@link #then(Runnable)} run through the runner
 * once the condition is signaled (at once if it already is).
 */
public class TriggerCondition extends SimpleCondition {
    /**
     * Decides where a job runs, e.g. on the main thread or on a new thread.
     */
    public interface Runner {
        void run(Runnable runnable);
    }

    private final Runner mRunner;
    private List<Runnable> mPending = new ArrayList<>();

    /**
     * Jobs run directly on the signaling (or the calling) thread.
     */
    public TriggerCondition() {
        this(Runnable::run);
    }

    public TriggerCondition(Runner runner) {
        mRunner = runner;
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

    public void then(Runnable job) {
        synchronized (this) {
            if (!isSignaled()) {
                mPending.add(job);
                return;
            }
        }
        mRunner.run(job);
    }
}
