/*
 * Tests Task chains on the background executor. A value passes through a whenDone step, and a
 * failure arrives as an AsyncErr of type Failed with its cause kept in the error's trace. An
 * interrupt of a chained task reaches the task it waits on, and await blocks the test thread until
 * a result is there.
 */
package std.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import io.IOErr;
import std.Lang;
import std.None;
import std.Result;

public class TaskTest {

	@Test
	public void chainDeliversTheValue() {
		final Task<Integer> count = Task.create(Exec.inBackground(), () -> Result.ok(20));
		// Java adds left to right: res.get() + 1 gives 21 before the text is appended, hence "21
		// photos".
		final Task<String> text = count.whenDone(Exec.inBackground(), res -> Result.ok(res.get() + 1 + " photos"));

		assertEquals("21 photos", text.await().get());
	}

	@Test
	public void failuresReachTheChainWithTheirCause() {
		final Task<Integer> notFound = Task.create(Exec.inBackground(), () -> Result.err(IOErr.auto(new FileNotFoundException("a.jpg"))));
		final Task<Integer> thrown = Task.create(Exec.inBackground(), () -> {
			throw new IllegalStateException("boom");
		});
		// The chained step still runs when its source failed, and it gets the error in res.
		final Task<Boolean> seen = notFound.whenDone(Exec.inBackground(), res -> Result.ok(res.hasErr()));

		final Result<Integer, AsyncErr> r = notFound.await();
		assertEquals(AsyncErr.AsyncErrType.Failed, r.getErr().getType());
		assertEquals(IOErr.IOErrType.NotFound, Lang.firstInTrace(r.getErr(), IOErr.class).getType());
		assertTrue(Lang.traceContains(thrown.await().getErr(), IllegalStateException.class));
		assertTrue(seen.await().get());
	}

	@Test
	public void interruptingAChainStopsItsRunningSource() throws InterruptedException {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);
		final AtomicBoolean workInterrupted = new AtomicBoolean();
		final Task<None> slow = Task.create(Exec.inBackground(), () -> {
			started.countDown();
			try {
				Thread.sleep(10_000);
			} catch (InterruptedException e) {
				workInterrupted.set(true);
			}
			ended.countDown();
			return Result.none();
		});
		final Task<String> chained = slow.whenDone(Exec.inBackground(), r -> Result.ok("ran"));
		// Waiting for started makes the interrupt land while the source sleeps, so the catch block
		// sets workInterrupted.
		assertTrue(started.await(5, TimeUnit.SECONDS));

		chained.interrupt();

		assertEquals(AsyncErr.AsyncErrType.Interrupted, chained.await().getErr().getType());
		assertEquals(AsyncErr.AsyncErrType.Interrupted, slow.await().getErr().getType());
		// The source body ran to its end after the interrupt; its result was not just marked as
		// interrupted.
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		assertTrue(workInterrupted.get());
	}
}
