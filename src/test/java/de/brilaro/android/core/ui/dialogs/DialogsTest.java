/*
 * Robolectric tests drive three kinds of dialog through their buttons and check which callbacks
 * ran and in what order. Each test builds a plain activity and opens a dialog through a factory or
 * builder. It then clicks a button, found by its shown text or its place in the toolbar, and idles
 * the main looper so click handlers and dismiss listeners have fired before the asserts. Callbacks
 * append tags to a list, so one assert checks both which handlers ran and their order.
 */
package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;

import std.Optional;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Depth-first search of the view tree for the first Button whose text equals the given text,
	 * or null if none matches; a wrong label therefore fails as a NullPointerException at the
	 * click. contentEquals compares characters, so a styled CharSequence still matches.
	 */
	private static Button button(View v, CharSequence text) {
		if (v instanceof Button && text.toString().contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static void click(Activity a, int text) {
		// getLatestDialog returns the most recently shown dialog, so a click always targets the
		// dialog opened last.
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		button(shown.getWindow().getDecorView(), a.getText(text)).performClick();
		// Idling runs posted work, such as dismissal callbacks, before control returns to the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noYesDialogRunsTheSecondHandlerOnYes() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> clicked = new ArrayList<>();
		// The handlers are passed in the order no, yes; pressing yes must run only the second.
		DialogBuilderFactory.showNoYesDialog(a, TextRes.from("Delete"), TextRes.from("Delete the project?"),
				dlg -> clicked.add("first"), dlg -> clicked.add("second"));
		click(a, R.string.yes);
		assertEquals(List.of("second"), clicked);
	}

	@Test
	public void errorDialogRetriesAndClosesWithoutRetry() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<>();
		// The close callback receives whether the retry ran: Retry should log "again" and then
		// "closed true", while Close logs only "closed false".
		Dialog dlg = Dlg.fixShowError(a, null, new IllegalStateException("broken"), () -> calls.add("again"),
				ranAgain -> calls.add("closed " + ranAgain), Optional.none(), Optional.none());
		assertTrue(dlg.isShowing());
		click(a, R.string.retry);
		assertFalse(dlg.isShowing());
		assertEquals(List.of("again", "closed true"), calls);

		calls.clear();
		// A new dialog is needed because the first was dismissed by its retry.
		Dlg.fixShowError(a, null, new IllegalStateException("broken"), () -> calls.add("again"),
				ranAgain -> calls.add("closed " + ranAgain), Optional.none(), Optional.none());
		click(a, R.string.button_close);
		assertEquals(List.of("closed false"), calls);
	}

	@Test
	public void fullscreenDialogClosesAsDoneByOkAndAsCancelledByBack() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> calls = new ArrayList<>();
		FullscreenDialogBuilder b = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(a, "Address", new android.widget.TextView(a), 0, null);
		b.setNextButtonListener(d -> calls.add("next"));
		b.setBackButtonListener(d -> calls.add("back"));
		// The flag tells a cancel from a normal close: ok should give false and the toolbar's back
		// button true.
		b.setOnDismissListener((d, cancelled) -> calls.add("cancelled " + cancelled));
		FullscreenDialog dlg = b.create().show();
		// the toolbar layout of the resources, with its ok button
		assertEquals(a.getText(R.string.button_ok), dlg.getOkButton().getText());
		dlg.getOkButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("next", "cancelled false"), calls);

		calls.clear();
		// The same dialog object is shown again, so the listeners from the builder still apply to
		// the second run.
		dlg.show();
		androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) ShadowDialog.getLatestDialog().findViewById(R.id.toolbar);
		// Each ImageButton child of the toolbar is clicked; the navigation button among them is
		// expected to run the back listener.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("back", "cancelled true"), calls);
	}
}
