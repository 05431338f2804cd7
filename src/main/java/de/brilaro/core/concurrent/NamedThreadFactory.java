/*
 * Thread factory whose threads get the given name plus a running number, the given priority forced
 * into the valid range, and the daemon flag.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named "name-N" with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    private final boolean mDaemon;
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedThreadFactory(String name, int priority) {
        this(name, priority, false);
    }

    public NamedThreadFactory(String name, int priority, boolean daemon) {
        mName = name;
        mPriority = priority;
        mDaemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at 1 and is shared by all threads of this factory, e.g. name "io"
        // gives io-1, then io-2.
        Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
        // A priority of 20 becomes MAX_PRIORITY (10) and 0 becomes MIN_PRIORITY (1), so
        // setPriority is not given an out-of-range value.
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, mPriority)));
        t.setDaemon(mDaemon);
        return t;
    }
}
