/*
 * Drives the error queue from a worker thread while the test thread, which owns the main looper,
 * pumps that looper until the error dialog shows and then presses one of its buttons. In the first
 * round the work fails once and is retried to success. In the second it always fails and the
 * dialog is closed, and the caller must get the very exception that was thrown.
 */
package de.brilaro.dsError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.android.core.R;

/**
 * Failing work asks the user: retry runs it again, close hands the failure to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorQueueTest {

	@Test
	public void retryRunsTheWorkAgainAndCloseRethrows () throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ErrorQueue queue = new ErrorQueue();
		AtomicInteger attempts = new AtomicInteger();
		IllegalStateException broken = new IllegalStateException("broken");

		CompletableFuture<Object> retried = run(queue, a, () -> {
			// Throws only on the first attempt, so the run started by retry returns "loaded".
			if (attempts.incrementAndGet() == 1) throw broken;
			return "loaded";
		});
		click(a, R.string.retry);
		assertEquals("loaded", retried.get(10, TimeUnit.SECONDS));
		// The failed attempt plus the one started by retry.
		assertEquals(2, attempts.get());

		CompletableFuture<Object> declined = run(queue, a, () -> {
			throw broken;
		});
		click(a, R.string.button_close);
		try {
			declined.get(10, TimeUnit.SECONDS);
			fail("a declined retry hands the failure back");
		} catch (ExecutionException e) {
			// The worker hands the throwable to completeExceptionally and get wraps it in an
			// ExecutionException; assertSame checks that the cause is the thrown instance itself.
			assertSame(broken, e.getCause());
		}
	}

	/**
	 * Runs queue.call on its own thread because it doesn't return until a button is pressed, and
	 * the test thread must stay free to pump the looper and click.
	 */
	private static CompletableFuture<Object> run (ErrorQueue queue, Activity a, ErrorQueue.Function<Object> work) {
		CompletableFuture<Object> done = new CompletableFuture<>();
		new Thread(() -> {
			try {
				// Both results and throwables end up in the future, so a failure in the thread
				// reaches the test, which bounds its wait with get at 10 seconds.
				done.complete(queue.call(a, work));
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		}).start();
		return done;
	}

	/** Waits for the error dialog the worker asks for, then presses the button. */
	private static void click (Activity a, int text) throws InterruptedException {
		// Remembering the dialog shown earlier makes the second round wait for a new one instead
		// of clicking the first round's dialog again.
		Dialog before = ShadowDialog.getLatestDialog();
		long until = System.currentTimeMillis() + 10_000;
		while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < until) {
			// Main-looper work queued from elsewhere, such as showing the dialog, runs here only
			// when the test thread idles the looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Dialog shown = ShadowDialog.getLatestDialog();
		// getText resolves the string resource to the same label the button shows.
		button(shown.getWindow().getDecorView(), a.getText(text)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button button (View v, CharSequence text) {
		// toString with contentEquals compares the characters even when the button's text is a
		// styled CharSequence rather than a String.
		if (v instanceof Button && text.toString().contentEquals(((Button) v).getText())) return (Button) v;
		// Searches depth-first and returns the first match; null means no button in this subtree
		// has the text.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
