/*
 * The test runs a task under a waiting dialog and checks two things. Progress reported from the
 * worker thread must reach the dialog's view, and cancelling the dialog must interrupt that
 * worker. Latches hand control between the worker and the test thread. The main looper is idled
 * after each step so UI posts from the worker are applied before the asserts.
 */
package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WaitingDialogTest {

	/**
	 * Depth-first search for the first WaitingView in the tree, or null if there is none.
	 */
	private static WaitingView find(View v) {
		if (v instanceof WaitingView) {
			return (WaitingView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WaitingView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void showsProgressAndCancelInterruptsTheTask() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountDownLatch progressed = new CountDownLatch(1);
		CountDownLatch finished = new CountDownLatch(1);
		AtomicBoolean interrupted = new AtomicBoolean();

		// forProgressRunnable returns the thread running the lambda, which the test joins at the
		// end.
		Thread worker = WaitingDialog.forProgressRunnable(activity, true, "Loading", cb -> {
			// A fraction of 0.5 is expected to show as 50 percent in the view.
			cb.notifyProgress(0.5f);
			progressed.countDown();
			try {
				// The long sleep keeps the task alive until the cancel interrupts it; without the
				// interrupt the finished latch would time out after five seconds.
				Thread.sleep(20_000);
			} catch (InterruptedException e) {
				interrupted.set(true);
			}
			finished.countDown();
		});
		assertTrue(progressed.await(5, TimeUnit.SECONDS));
		// The progress was posted from the worker, so the main looper must run before the view can
		// show 50.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		WaitingView view = find(shown.getWindow().getDecorView());
		assertEquals(50, view.getProgressPercent());
		assertEquals("Loading", view.getText().toString());

		// the user cancels: the task's thread is interrupted and the dialog goes away
		shown.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		worker.join(5000);
		assertTrue(interrupted.get());
		// Idling for a second lets delayed dismissal work run before the dialog is checked as
		// hidden.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(shown.isShowing());
	}
}
