/*
 * Exercises the concurrency helpers with real threads. Forked runs a batch of jobs under a cap on
 * parallel work and hands a job's failure back to the caller. Interrupt finds interrupts buried in
 * exception causes and converts between checked and unchecked forms. ThreadUtils hands work from
 * one thread to the next, and the trigger and value classes hold jobs or callers until a signal or
 * value arrives. Each test builds its own counters, latches and lists, and threads left sleeping
 * are ended by interrupt rather than by running out their sleep.
 */
package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.core.lang.InterruptedRuntimeException;

import org.junit.Test;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The concurrency rules callers rely on: parallel jobs, interrupts, conditions.
 */
public class ForkedTest {

    @Test
    public void forkedRunsAllJobsWithBoundedParallelism() throws InterruptedException {
        // running counts the jobs inside their sleep at this moment, and maxRunning keeps the
        // highest count seen. With a cap of 3, the peak must never pass 3 even though 10 jobs are
        // queued.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        // Jobs add to this list from worker threads, so it has to be synchronized.
        List<Integer> done = Collections.synchronizedList(new ArrayList<>());
        List<Forked.Job> jobs = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Lambdas can only capture effectively final values, so the loop index is copied
            // first.
            final int n = i;
            jobs.add(() -> {
                // accumulateAndGet with Math::max raises the peak atomically. With three jobs
                // overlapping, incrementAndGet returns 1, 2 and 3, so the peak ends at 3.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                // The sleep keeps each job busy long enough for jobs to overlap; without it the
                // bound would be met trivially.
                Thread.sleep(20);
                running.decrementAndGet();
                done.add(n);
            });
        }
        Forked.forked(jobs, 3);

        // forked has to return only after every job has ended, because all ten indices are
        // expected in the list right away.
        assertEquals(10, done.size());
        assertTrue(maxRunning.get() <= 3);
    }

    @Test
    public void forkedThrowsTheFirstFailure() throws InterruptedException {
        List<Forked.Job> jobs = new ArrayList<>();
        jobs.add(() -> {
            // forked must surface a RuntimeException whose cause is this IOException, so the
            // message is checked on the cause.
            throw new RuntimeException(new java.io.IOException("download failed"));
        });
        try {
            Forked.forked(jobs, 2);
            fail();
        } catch (RuntimeException e) {
            assertEquals("download failed", e.getCause().getMessage());
        }

        List<Forked.Job> interrupted = new ArrayList<>();
        interrupted.add(() -> {
            // An interrupt raised inside a job as the unchecked InterruptedRuntimeException must
            // reach the caller as the checked InterruptedException.
            throw new InterruptedRuntimeException();
        });
        try {
            Forked.forked(interrupted, 1);
            fail();
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void interruptIsFoundInWrappedTracesButTimeoutsAreNoInterrupt() {
        // The interrupt sits two causes deep, under an ExecutionException, and must still be
        // found.
        RuntimeException wrapped = new RuntimeException(new ExecutionException(new InterruptedException()));
        assertTrue(Interrupt.traceContainsInterrupt(wrapped));
        // A socket timeout is a different failure and must not be taken for an interrupt.
        assertFalse(Interrupt.traceContainsInterrupt(new RuntimeException(new SocketTimeoutException())));

        try {
            // rethrow turns a trace that holds an interrupt into an InterruptedRuntimeException.
            Interrupt.rethrow(wrapped);
            fail();
        } catch (InterruptedRuntimeException expected) {
        }
        // With no interrupt in the trace rethrow returns normally; if it threw here, the test
        // would fail.
        Interrupt.rethrow(new IllegalStateException());

        try {
            // checked goes the other way: the unchecked interrupt from the body comes out as
            // InterruptedException.
            Interrupt.checked(() -> {
                throw new InterruptedRuntimeException();
            });
            fail();
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void killThreadInterruptsAndWaits() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        AtomicInteger ended = new AtomicInteger();
        // The thread sleeps far longer than the test should run, so it only ends early if it is
        // interrupted. The finally block records that it did end.
        Thread t = Forked.forkIgnoreInterrupt(() -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } finally {
                ended.incrementAndGet();
            }
        });
        // Waiting on the latch makes sure the interrupt hits the sleep and not a thread that has
        // not started yet.
        started.await();
        Interrupt.killThread(t);

        // isAlive is checked with no waiting, so killThread must both interrupt the thread and
        // wait for it to end.
        assertFalse(t.isAlive());
        assertEquals(1, ended.get());
    }

    @Test
    public void switchThreadStartsTheNewWorkAfterThePreviousEnded() throws InterruptedException {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch started = new CountDownLatch(1);
        // With null as the previous thread there is nothing to stop, so the first work simply
        // starts.
        Thread first = ThreadUtils.switchThread(null, () -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                order.add("first interrupted");
            }
        });
        started.await();
        // Passing the first thread makes switchThread interrupt it. The recorded order shows that
        // the second work started only after the first had finished its catch block.
        Thread second = ThreadUtils.switchThread(first, () -> order.add("second"));
        // join has a limit so that a hang cannot block the test run.
        second.join(5000);

        assertEquals(2, order.size());
        assertEquals("first interrupted", order.get(0));
        assertEquals("second", order.get(1));
    }

    @Test
    public void triggerRunsJobsOnceSignaledAndValueWaitsForSet() throws Exception {
        List<String> ran = new ArrayList<>();
        TriggerCondition condition = new TriggerCondition();
        // Before signal, jobs are queued and not run.
        condition.then(() -> ran.add("queued"));
        assertTrue(ran.isEmpty());
        condition.signal();
        // After signal, then runs the job at once on the calling thread. That is why a plain
        // ArrayList and the size check right after it are enough.
        condition.then(() -> ran.add("direct"));
        assertEquals(2, ran.size());
        assertEquals("queued", ran.get(0));

        TriggerValue<String> value = new TriggerValue<>();
        List<String> got = new ArrayList<>();
        // The consumer receives the value passed to set, synchronously, as the next assertion
        // shows.
        value.then(v -> got.add(v));
        value.set("design");
        assertEquals("design", got.get(0));
        assertEquals("design", value.get());

        ConditionalValue<Integer> later = new ConditionalValue<>();
        // The value is set from another thread after 50 ms, so get has to block until set is
        // called.
        Forked.fork(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            later.set(42);
        });
        assertEquals(Integer.valueOf(42), later.get());
        // reset puts the value back to unset.
        later.reset();
        assertFalse(later.isSet());
    }

    @Test
    public void gcdFuturesReportTheirOutcome() throws Exception {
        // The first argument is a label; the future completes with the callable's return value.
        ListenableFuture<String> ok = GCD.submit("ok", () -> "done");
        assertEquals("done", ok.get(5, TimeUnit.SECONDS));

        CountDownLatch failed = new CountDownLatch(1);
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        // onFailure must receive a throwable whose message is exactly boom, the thrown exception's
        // own message.
        GCD.submit("fails", () -> {
            throw new IllegalStateException("boom");
        }).addCallback(new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Throwable t) {
                errors.add(t);
                failed.countDown();
            }
        });
        // The callback runs on another thread, so the test waits on the latch with a timeout.
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals("boom", errors.get(0).getMessage());
    }
}
