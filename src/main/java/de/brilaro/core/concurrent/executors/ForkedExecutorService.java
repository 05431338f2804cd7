package de.brilaro.core.concurrent.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on at most {@code maxThreads} threads of the given group (null: the group of the
 * creating thread); idle threads end after a second.
 */
public class ForkedExecutorService extends ThreadPoolExecutor {
    public ForkedExecutorService(int maxThreads, ThreadGroup group) {
        super(maxThreads, maxThreads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new GroupFactory(group));
        allowCoreThreadTimeOut(true);
    }

    private static class GroupFactory implements java.util.concurrent.ThreadFactory {
        private final ThreadGroup mGroup;
        private final AtomicInteger mCount = new AtomicInteger();

        GroupFactory(ThreadGroup group) {
            mGroup = group != null ? group : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(mGroup, r, mGroup.getName() + "-" + mCount.incrementAndGet());
        }
    }
}
