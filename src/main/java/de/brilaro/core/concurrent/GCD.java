package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared background dispatcher: every submitted task runs at once on a pooled thread that
 * carries the task's name while it runs.
 */
public final class GCD {
    private static final ListeningExecutorService sExecutor = MoreExecutors.listeningDecorator(
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
                    new NamedThreadFactory("gcd", Thread.NORM_PRIORITY, true)));

    private GCD() {
    }

    public static <V> ListenableFuture<V> submit(final String name, final Callable<V> task) {
        return sExecutor.submit(() -> {
            Thread t = Thread.currentThread();
            String old = t.getName();
            t.setName("gcd " + name);
            try {
                return task.call();
            } finally {
                t.setName(old);
            }
        });
    }
}
