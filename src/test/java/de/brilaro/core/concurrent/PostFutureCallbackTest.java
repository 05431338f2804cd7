/*
 * Runs futures from GCD under Robolectric and drives the main looper by hand, so that work posted
 * to the main thread actually runs. The first test checks that a PostFutureCallback delivers its
 * result on the main looper and calls onFinished after onCompleted. The second builds an anonymous
 * FutureManager whose prepare wraps each future in a FutureEnvironmentBuilder. Its callback
 * records every event as a string, and the test then checks how failure, interception and
 * cancellation are reported.
 */
package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Results of background work reach the UI on the main thread, and a prepared future tells its
 * manager the outcome there too.
 */
@RunWith(RobolectricTestRunner.class)
public class PostFutureCallbackTest {

    @Test
    public void handlersRunOnTheMainThreadCompletedThenFinished() throws Exception {
        List<String> calls = new ArrayList<>();
        ListenableFuture<String> f = GCD.submit("load", () -> "value");
        // Waiting for the result first means the callback is added to a future that has already
        // finished.
        f.get(5, TimeUnit.SECONDS);
        f.addCallback(new PostFutureCallback<String>() {
            @Override
            protected void onCompleted(String result) {
                // The string records whether the handler ran on the main looper, so the later
                // equality check proves it.
                calls.add("completed " + result + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFinished() {
                calls.add("finished");
            }
        });
        // the result is posted from the worker thread once the task has finished
        for (int i = 0; i < 500 && calls.size() < 2; i++) {
            // Under Robolectric the main looper does not run on its own. Each pass sleeps so the
            // worker can post, then idle runs whatever was posted. The loop stops after two calls
            // or about five seconds.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, calls.size());
        assertEquals("completed value on main true", calls.get(0));
        assertEquals("finished", calls.get(1));
    }

    @Test
    public void preparedFutureReportsFailureUnlessIntercepted() throws Exception {
        List<String> events = new ArrayList<>();
        FutureManager manager = new FutureManager() {
            @Override
            public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
                // The trailing empty braces make an anonymous subclass of
                // FutureEnvironmentBuilder.
                return new FutureEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
                    public void onProgress(Object progress) {
                    }

                    public void onSuccess(V result) {
                        events.add("success " + result);
                    }

                    public void onFailure(Throwable error) {
                        events.add("failure " + error.getMessage());
                    }

                    // attached is recorded once per attach call, which gives three in total below.
                    public void onAttached(FutureEnvironmentBuilder<V> builder) {
                        events.add("attached");
                    }

                    public void onCancelled(V result) {
                        events.add("cancelled");
                    }

                    public void onErrorIntercepted(Throwable error) {
                        events.add("intercepted " + error.getMessage());
                    }
                }) {
                };
            }
        };
        // Counts down once for each of the two failing futures, whichever callback method reports
        // it.
        CountDownLatch done = new CountDownLatch(2);
        FutureCallback<Object> count = new FutureCallback<Object>() {
            public void onSuccess(Object result) {
                done.countDown();
            }

            public void onFailure(Throwable t) {
                done.countDown();
            }
        };
        // Whatever attach returns accepts callbacks, and either outcome counts down the latch.
        manager.prepare(GCD.submit("fails", () -> {
            throw new IllegalStateException("offline");
        })).attach().addCallback(count);
        // The interceptor returns true for the message coupon, so that error must be reported as
        // intercepted instead of as a failure.
        manager.prepare(GCD.submit("fails too", () -> {
            throw new IllegalStateException("coupon");
        })).setThrowableInterceptor((future, error) -> error.getMessage().equals("coupon")).attach().addCallback(count);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        SettableFuture<String> cancelled = SettableFuture.create();
        // A settable future that is never set and is cancelled after attach, so the manager sees a
        // cancellation.
        manager.prepare(cancelled).attach();
        cancelled.cancel(true);
        // Six events are expected: three attached, one failure, one intercepted and one cancelled.
        for (int i = 0; i < 500 && events.size() < 6; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Passing events.toString() as the message shows the whole list when an assertion fails.
        assertTrue(events.toString(), events.contains("failure offline"));
        assertTrue(events.toString(), events.contains("intercepted coupon"));
        assertTrue(events.toString(), events.contains("cancelled"));
        assertEquals(3, events.stream().filter("attached"::equals).count());
    }
}
