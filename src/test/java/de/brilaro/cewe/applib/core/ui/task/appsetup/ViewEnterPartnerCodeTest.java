/*
 * Builds ViewEnterPartnerCode in a bare Robolectric activity and collects every code its listener
 * receives in a list. The first code is sent by clicking the OK view and the second by the input's
 * done action. The list must hold exactly both codes in that order, which also shows the second
 * text replaced the first instead of adding to it.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.core.R;

/**
 * The partner code of the first-run setup: typed in and handed on by the button or the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEnterPartnerCodeTest {

	@Test
	public void theTypedCodeIsHandedOnByButtonAndKeyboard() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> codes = new ArrayList<>();
		// setListener returns the view itself, so it can be chained onto the constructor;
		// codes::add stores each code handed on.
		ViewEnterPartnerCode view = new ViewEnterPartnerCode(a).setListener(codes::add);
		EditText input = view.findViewById(R.id.partner_code_input);
		TextView ok = view.findViewById(R.id.partner_code_ok);

		input.setText("ABC123");
		ok.performClick();
		input.setText("XY");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);

		assertEquals(List.of("ABC123", "XY"), codes);
	}
}
