/*
 * Tests check that the internet error view finds the cause of a failure, shows the matching
 * message and reports that one cause to its callback. Each test sets a single device condition
 * through Robolectric's settings or connectivity shadow. It then builds the view with a Causes
 * recorder and polls until the expected text appears, because the diagnosis ends asynchronously.
 */
package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;

import std.Optional;

@RunWith(RobolectricTestRunner.class)
public class ViewErrorInternetTest {

	/**
	 * Records each callback as a short tag in call order, so a test can assert that just one cause
	 * was reported.
	 */
	static class Causes implements IInternetErrorCallback {
		final List<String> found = new ArrayList<>();

		@Override
		public void onFlightModeError() {
			found.add("flight");
		}

		@Override
		public void onNetworkError() {
			found.add("network");
		}

		@Override
		public void onInternetError() {
			found.add("internet");
		}

		@Override
		public void onServiceError(String serviceIdentifier) {
			found.add("service");
		}

		@Override
		public void onUnspecificError() {
			found.add("unspecific");
		}
	}

	/**
	 * Depth-first search for any TextView in the tree, including subclasses such as buttons, whose
	 * text equals the given text.
	 */
	private static boolean shows(View v, CharSequence text) {
		if (v instanceof TextView && text.toString().contentEquals(((TextView) v).getText())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void diagnose(Context c, Causes causes, int expected) throws InterruptedException {
		// Passing Optional.some(causes) gives the view a callback to report its diagnosis to.
		ViewErrorInternet view = new ViewErrorInternet(c, new Exception("down"), Optional.none(), Optional.some(causes));
		// Polls up to 500 rounds of about 10 ms, about five seconds, idling the main looper each
		// round so posted UI updates are applied; the assert after the loop fails if the text
		// never showed.
		for (int i = 0; i < 500 && !shows(view, c.getText(expected)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(shows(view, c.getText(expected)));
	}

	@Test
	public void airplaneModeIsNamed() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// Android reads the moved setting through Settings.System from the global table; Robolectric does not
		Settings.System.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Causes causes = new Causes();
		diagnose(c, causes, R.string.error_nointernet_problem_is_airplane_mode);
		// The recorder must hold just "flight": with airplane mode on, no other cause is reported
		// alongside it.
		assertEquals(List.of("flight"), causes.found);
	}

	@Test
	public void missingNetworkIsNamed() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// A null active network info makes the connectivity shadow report that no network is
		// connected.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Causes causes = new Causes();
		diagnose(c, causes, R.string.error_nointernet_problem_is_network);
		assertEquals(List.of("network"), causes.found);
	}
}
