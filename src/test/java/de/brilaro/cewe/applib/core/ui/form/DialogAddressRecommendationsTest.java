/*
 * Shows the address recommendation dialog for an entered address with one street suggestion and
 * checks how its rows and its use button act. find walks a view tree depth-first and collects
 * views of one type. It does not look inside a view that matches. clickUse clicks each dialog
 * button whose text equals the use-address string, then idles the main looper so the click's
 * effects land before the asserts.
 */
package de.brilaro.cewe.applib.core.ui.form;

import static org.junit.Assert.assertEquals;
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
import java.util.Collections;
import java.util.List;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.InnerElementString;

/**
 * The address check of the checkout: the entered address and XTCI's suggestions to pick from.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogAddressRecommendationsTest {

	/**
	 * Returns the same list it was given, so a call can start with a new list and use the result
	 * directly.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> into) {
		if (type.isInstance(v)) {
			into.add(type.cast(v));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, into);
			}
		}
		return into;
	}

	private static void clickUse(Activity a) {
		View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (Button b : find(decor, Button.class, new ArrayList<>())) {
			// Buttons are matched by their visible text against the string resource; contentEquals
			// compares the String with the CharSequence text. Every button with that text is
			// clicked.
			if (a.getText(R.string.libcewe1_formtrustme_use_address).toString().contentEquals(b.getText())) {
				b.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSuggestionIsTakenButTheEnteredAddressNeedsConfirming() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Address entered = new Address();
		entered.setStreet("Hauptstrase");
		entered.setHouse_no("5");
		entered.setZip("26122");
		entered.setCity("Oldenburg");
		AddressError error = new AddressError();
		error.setStreets(List.of(new InnerElementString("Hauptstraße")));
		error.setZips(Collections.emptyList());
		error.setCities(Collections.emptyList());
		error.setHouseNos(Collections.emptyList());
		error.setHouseNosAdditonalInfo(Collections.emptyList());
		List<DialogAddressRecommendations.AddressRecommendation> taken = new ArrayList<>();

		// The callback collects each recommendation the dialog hands on, so an empty list means
		// nothing was taken.
		DialogAddressRecommendations.createRecommendationDialog(a, error, entered, taken::add).create().show();
		shadowOf(Looper.getMainLooper()).idle();
		List<AddressRadioButton> rows = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AddressRadioButton.class, new ArrayList<>());
		// Here two rows: the entered address and the one street suggestion, since every other
		// suggestion list is empty.
		assertEquals(2, rows.size());

		// the entered address is chosen at first; it needs a confirmation the user did not give
		clickUse(a);
		// The dialog stays open and hands nothing on.
		assertTrue(taken.isEmpty());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// the suggestion keeps the entered zip, city and house number
		rows.get(1).performClick();
		// Row 1, the suggestion, is now checked, so the use button takes it without a
		// confirmation.
		clickUse(a);
		assertEquals(1, taken.size());
		assertEquals("Hauptstraße", taken.get(0).getStreet());
		assertEquals("26122", taken.get(0).getZip());
		assertEquals("5", taken.get(0).getHouseNo());
		// The clicked suggestion row is still checked after use.
		assertTrue(rows.get(1).isChecked());
	}
}
