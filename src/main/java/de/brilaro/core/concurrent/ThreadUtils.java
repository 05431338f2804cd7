package de.brilaro.core.concurrent;

/**
 * Replacing a worker thread by a new one.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Interrupts the previous thread and starts the runnable on a new thread, which first waits
     * for the previous one to end, so the two never run at the same time.
     */
    public static Thread switchThread(Thread previous, Runnable runnable) {
        return switchThreadInto(null, previous, runnable);
    }

    /**
     * switchThread with the new thread in the given group
     */
    public static Thread switchThread(ThreadGroup group, Thread previous, Runnable runnable) {
        return switchThreadInto(group, previous, runnable);
    }

    public static Thread switchThreadIgnoreInterrupt(Thread previous, Forked.Job job) {
        return switchThreadInto(null, previous, Forked.ignoringInterrupt(job));
    }

    public static Thread switchThreadIgnoreInterrupt(ThreadGroup group, Thread previous, Forked.Job job) {
        return switchThreadInto(group, previous, Forked.ignoringInterrupt(job));
    }

    private static Thread switchThreadInto(ThreadGroup group, Thread previous, Runnable runnable) {
        if (previous != null) {
            previous.interrupt();
        }
        return Forked.forkInto(group, () -> {
            if (previous != null && previous != Thread.currentThread()) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    // replaced again before it could start
                    return;
                }
            }
            runnable.run();
        });
    }

    /**
     * The root of the thread group tree of the calling thread.
     */
    public static ThreadGroup getUppermostThreadGroup() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        return g;
    }
}
