package de.brilaro.core.concurrent;

import de.brilaro.core.lang.InterruptedRuntimeException;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Rules for interruption: checking it, recognising it inside wrapped throwables, passing it on, and
 * stopping threads.
 */
public final class Interrupt {
    private Interrupt() {
    }

    public interface ExceptionalRunnable<E extends Throwable> {
        void run() throws InterruptedException, E;
    }

    public interface ExceptionalCallable<R, E extends Throwable> {
        R call() throws InterruptedException, E;
    }

    public interface ExceptionalSupplier<T, E extends Throwable> {
        T get() throws InterruptedException, E;
    }

    public interface ExceptionalProcedure<A, E extends Throwable> {
        void apply(A arg) throws InterruptedException, E;
    }

    public interface ExceptionalFunction<R, A, E extends Throwable> {
        R apply(A arg) throws InterruptedException, E;
    }

    public interface Supplier<T> {
        T get() throws InterruptedException;
    }

    public interface Function<R, A> {
        R apply(A arg) throws InterruptedException;
    }

    /**
     * Throws InterruptedException if the current thread has been interrupted (and clears the flag).
     */
    public static void check() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * True if the throwable or one of its causes is an interruption. A socket timeout is an
     * InterruptedIOException but no interruption.
     */
    public static boolean traceContainsInterrupt(Throwable t) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (t != null && seen.add(t)) {
            if (isInterruptType(t)) {
                return true;
            }
            for (Throwable s : t.getSuppressed()) {
                if (traceContainsInterrupt(s)) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    public static boolean isInterrupt(Throwable t) {
        return traceContainsInterrupt(t);
    }

    private static boolean isInterruptType(Throwable t) {
        return t instanceof InterruptedException
                || t instanceof InterruptedRuntimeException
                || t instanceof ClosedByInterruptException
                || (t instanceof InterruptedIOException && !(t instanceof SocketTimeoutException));
    }

    /**
     * Throws an unchecked interruption if the throwable is (or wraps) an interruption; returns
     * otherwise, so the caller goes on with its own error handling.
     */
    public static void rethrow(Throwable t) {
        if (t instanceof InterruptedRuntimeException) {
            throw (InterruptedRuntimeException) t;
        }
        if (traceContainsInterrupt(t)) {
            throw new InterruptedRuntimeException(t);
        }
    }

    /**
     * Runs the block and turns an unchecked interruption from within into InterruptedException.
     */
    public static <E extends Throwable> void checked(ExceptionalRunnable<E> runnable) throws InterruptedException, E {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            if (traceContainsInterrupt(e)) {
                InterruptedException ie = new InterruptedException();
                ie.initCause(e);
                throw ie;
            }
            throw e;
        }
    }

    /**
     * Calls until the callable succeeds, at most {@code tries} times, waiting twice as long after
     * each failure (from 100 ms). The last failure is thrown; an interruption is never retried.
     */
    public static <R, E extends Throwable> R withExponentialBackoff(int tries, ExceptionalCallable<R, E> callable) throws InterruptedException, E {
        long delay = 100;
        for (int i = 1; ; i++) {
            try {
                return callable.call();
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable t) {
                rethrow(t);
                if (i >= tries) {
                    throw t;
                }
            }
            Thread.sleep(delay);
            delay *= 2;
        }
    }

    /**
     * withExponentialBackoff for an action that returns nothing
     */
    public static <E extends Throwable> void withExponentialBackoff(int tries, ExceptionalRunnable<E> runnable) throws InterruptedException, E {
        withExponentialBackoff(tries, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Interrupts the thread and waits until it has ended. Does nothing for null or for the calling
     * thread itself.
     */
    public static void killThread(Thread thread) throws InterruptedException {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        thread.interrupt();
        thread.join();
    }

    /**
     * Interrupts every thread of the group (and its subgroups) and waits until they have ended.
     */
    public static void killThreadGroup(ThreadGroup group) throws InterruptedException {
        if (group == null) {
            return;
        }
        Thread[] threads = new Thread[group.activeCount() + 8];
        int n = group.enumerate(threads, true);
        for (int i = 0; i < n; i++) {
            if (threads[i] != Thread.currentThread()) {
                threads[i].interrupt();
            }
        }
        for (int i = 0; i < n; i++) {
            killThread(threads[i]);
        }
    }
}
