/*
 * Builds the print editor's aspect ratio sheet on its own and records every ratio its listener
 * receives. Selecting CLASSIC in code marks that button without telling the listener. Tapping
 * ORIGINAL tells the listener once and moves the selection. The two buttons then show different
 * current backgrounds, and the sheet shows the ORIGINAL description text.
 */
package de.brilaro.cewe.applib.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetAspectRatio;
import de.brilaro.cewe.prints.model.PrintAspectRatio;

@RunWith(RobolectricTestRunner.class)
public class PrintAspectRatioSheetTest {

	/** The print editor's aspect ratio sheet: a tap selects one ratio (drawn apart), tells the listener and explains it. */
	@Test
	public void tappingARatioSelectsItAndTellsTheListener() {
		ViewBottomSheetAspectRatio sheet = new ViewBottomSheetAspectRatio(RuntimeEnvironment.getApplication());
		List<PrintAspectRatio> chosen = new ArrayList<>();
		sheet.setOnAspectRatioSelectedListener(chosen::add);
		View original = sheet.findViewById(R.id.button_original);
		View classic = sheet.findViewById(R.id.button_classic);
		TextView description = sheet.findViewById(R.id.ratio_description_text);

		// A selection made in code must not reach the listener, which the empty list checks.
		sheet.selectAspectRatio(PrintAspectRatio.CLASSIC);
		assertTrue(classic.isSelected());
		assertTrue(chosen.isEmpty());

		original.performClick();
		// Comparing with a one-element list proves the listener was called exactly once.
		assertEquals(List.of(PrintAspectRatio.ORIGINAL), chosen);
		assertTrue(original.isSelected());
		assertFalse(classic.isSelected());
		// the chosen ratio drawn apart from the other
		assertNotEquals(classic.getBackground().getCurrent(), original.getBackground().getCurrent());
		assertEquals(sheet.getContext().getString(R.string.uis_editprint_aspect_ratio_original_info_text), description.getText().toString());
	}
}
