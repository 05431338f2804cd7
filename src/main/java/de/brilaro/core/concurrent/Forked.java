package de.brilaro.core.concurrent;

import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Runs work on new threads.
 */
public final class Forked {
    private Forked() {
    }

    /**
     * A piece of work that may fail.
     */
    public interface Job {
        void run() throws InterruptedException;
    }

    public static Thread fork(Runnable runnable) {
        return forkInto(null, runnable);
    }

    /**
     * Starts the runnable on a new thread of the given group (null: the caller's group).
     */
    public static Thread forkInto(ThreadGroup group, Runnable runnable) {
        Thread t = new Thread(group, runnable, "forked-" + runnable.getClass().getSimpleName());
        t.start();
        return t;
    }

    public static void forkRun(Runnable runnable) {
        fork(runnable);
    }

    public static Thread forkIgnoreInterrupt(Job job) {
        return forkIgnoreInterruptInto(null, job);
    }

    /**
     * Starts the job on a new thread of the group. An interruption ends it silently; any other
     * failure is logged and thrown on that thread.
     */
    public static Thread forkIgnoreInterruptInto(ThreadGroup group, Job job) {
        return forkInto(group, ignoringInterrupt(job));
    }

    public static void forkRunIgnoreInterrupt(Job job) {
        forkIgnoreInterrupt(job);
    }

    static Runnable ignoringInterrupt(Job job) {
        return () -> {
            try {
                job.run();
            } catch (Throwable t) {
                if (Interrupt.traceContainsInterrupt(t)) {
                    return;
                }
                Log.e(Forked.class, "forked job failed", t);
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new RuntimeException(t);
            }
        };
    }

    /**
     * Runs all jobs on at most {@code parallel} threads and returns when all have finished. The
     * first failure interrupts the remaining jobs and is thrown: an interruption as
     * InterruptedException, anything else as RuntimeException. An interrupt of the caller stops
     * all jobs.
     */
    public static void forked(Collection<? extends Job> jobs, int parallel) throws InterruptedException {
        final Iterator<? extends Job> it = new ArrayList<Job>(jobs).iterator();
        final Throwable[] failure = new Throwable[1];
        List<Thread> threads = new ArrayList<>();
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        for (int i = 0; i < Math.max(1, parallel); i++) {
            threads.add(forkInto(group, () -> {
                while (true) {
                    Job job;
                    synchronized (it) {
                        if (failure[0] != null || !it.hasNext()) {
                            return;
                        }
                        job = it.next();
                    }
                    try {
                        job.run();
                    } catch (Throwable t) {
                        synchronized (it) {
                            if (failure[0] == null) {
                                failure[0] = t;
                            }
                        }
                        return;
                    }
                }
            }));
        }
        try {
            for (Thread t : threads) {
                t.join();
                synchronized (it) {
                    if (failure[0] != null) {
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            for (Thread t : threads) {
                t.interrupt();
            }
            throw e;
        }
        Throwable t;
        synchronized (it) {
            t = failure[0];
        }
        if (t != null) {
            for (Thread th : threads) {
                th.interrupt();
            }
            if (t instanceof InterruptedException || t instanceof InterruptedRuntimeException) {
                InterruptedException ie = new InterruptedException();
                ie.initCause(t);
                throw ie;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        }
    }
}
