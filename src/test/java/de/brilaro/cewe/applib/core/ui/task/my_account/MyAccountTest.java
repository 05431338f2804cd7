package de.brilaro.cewe.applib.core.ui.task.my_account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.UserLoginActivity;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.StorePickupTest;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.xtci.XTCIService;

/**
 * With the partner whose stores hand out orders, from the side menu's account entry a new
 * customer registers, chooses the store to pick orders up at, changes the password and logs out;
 * then the old password is refused and the new one logs in; an e-mail change saves though the
 * user goes back.
 */
public class MyAccountTest extends AppStart {

	@Test
	public void registerChangePasswordLogOutAndLogInAgain() throws Exception {
		AppStart.deviceAt(52.52, 13.40);
		UIController ui = StorePickupTest.drugstore();
		View decor = ui.getActivity().getWindow().getDecorView();
		AppStart.findView(AppStart.findView(ui, Toolbar.class), ImageButton.class).performClick();
		AppStart.click(decor, ui.getContext().getString(R.string.nav_account));

		// the account screen opens the login, where the new customer registers
		register(ui);

		// the store to pick orders up at (the partner's stores hand them out): XTCI keeps the one chosen
		assertTrue("store", AppStart.runUntil(() -> clickRow(decor, ui.getContext().getString(R.string.my_account_overview_change_last_shop))));
		ProductFlow.tap(ui, "Photo shop Altstadt");
		// one tap, one dialog
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		// the dialog's title says the same words as its button
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, ui.getContext().getString(R.string.my_account_change_last_store_button_text)).performClick();
		XTCIService xtci = AbsApplicationCewe.getXtciService(ui.getActivity());
		assertTrue("stored", AppStart.runUntil(() -> {
			try {
				return "2".equals(RunningApp.offMain(() -> String.valueOf(xtci.getUser().getContent().getLastLocationId())));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));

		// the account's pages: a new password
		assertTrue("overview", AppStart.runUntil(() -> clickRow(decor, ui.getContext().getString(R.string.my_account_overview_change_password))));
		assertTrue(AppStart.runUntil(() -> decor.findViewById(R.id.ed_current_pw) != null && decor.findViewById(R.id.btn_save).hasOnClickListeners()));
		((TextInputWithHint) decor.findViewById(R.id.ed_current_pw)).setText("first-pass-1");
		((TextInputWithHint) decor.findViewById(R.id.ed_new_pw)).setText("second-pass-2");
		((TextInputWithHint) decor.findViewById(R.id.ed_new_pw_repeat)).setText("second-pass-2");
		decor.findViewById(R.id.btn_save).performClick();
		// back on the overview: log out
		assertTrue("saved", AppStart.runUntil(() -> decor.findViewById(R.id.ed_current_pw) == null
				&& clickRow(decor, ui.getContext().getString(R.string.my_account_overview_logout))));
		assertTrue(AppStart.runUntil(() -> decor.findViewById(R.id.button_logout) != null));
		decor.findViewById(R.id.button_logout).performClick();

		// the login again: the old password is refused, the new one logs in
		UserLoginActivity again = login(ui);
		type(again, "first-pass-1", R.id.login_button);
		assertTrue("refused", AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(again, "second-pass-2", R.id.login_button);
		returnResult(ui, again);
		assertTrue("logged in", AppStart.runUntil(() -> AppStart.findText(decor, ui.getContext().getString(R.string.my_account_overview_greeting_text, "Nina Neu")) != null));

		// a new e-mail address, the user going back while it is saved: the message still shows
		assertTrue(AppStart.runUntil(() -> clickRow(decor, ui.getContext().getString(R.string.my_account_overview_change_email))));
		assertTrue(AppStart.runUntil(() -> decor.findViewById(R.id.ed_email) != null && decor.findViewById(R.id.btn_save).hasOnClickListeners()));
		((TextInputWithHint) decor.findViewById(R.id.ed_current_pw)).setText("second-pass-2");
		((TextInputWithHint) decor.findViewById(R.id.ed_email)).setText("nina@example.com");
		((TextInputWithHint) decor.findViewById(R.id.ed_email_repeat)).setText("nina@example.com");
		decor.findViewById(R.id.btn_save).performClick();
		ui.getActivity().onBackPressed();
		assertTrue("saved", AppStart.runUntil(() -> AppStart.findText(decor, ui.getContext().getString(R.string.my_account_change_email_success_text)) != null));
	}

	/** In the login the screen started, the new customer (new@example.com) registers; the login's result goes back. */
	public static void register(UIController ui) throws InterruptedException {
		UserLoginActivity login = login(ui);
		type(login, "first-pass-1", R.id.register_button);
		assertTrue("register dialog", AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "new@example.com") != null));
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(form, TextInputWithHint.class, login.getString(R.string.form_field_confirm_password)).setText("first-pass-1");
		find(form, TextInputWithHint.class, login.getString(R.string.form_field_firstname)).setText("Nina");
		find(form, TextInputWithHint.class, login.getString(R.string.form_field_lastname)).setText("Neu");
		find(form, CheckBox.class, login.getString(R.string.form_field_age_check)).setChecked(true);
		find(form, Button.class, login.getString(R.string.button_register)).performClick();
		returnResult(ui, login);
	}

	/** The login activity the account screen started, once its remembered login is filled in. */
	private static UserLoginActivity login(UIController ui) throws InterruptedException {
		ShadowActivity main = shadowOf(ui.getActivity());
		assertTrue("login", AppStart.runUntil(() -> main.peekNextStartedActivityForResult() != null));
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, main.peekNextStartedActivityForResult().intent).setup().get();
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
		return login;
	}

	private static void type(Activity login, String password, int button) {
		((TextInputWithHint) login.findViewById(R.id.email)).setText("new@example.com");
		((TextInputWithHint) login.findViewById(R.id.password)).setText(password);
		login.findViewById(button).performClick();
	}

	/** Once the login activity finishes, its result goes back to the account screen. */
	private static void returnResult(UIController ui, Activity login) throws InterruptedException {
		assertTrue("login finished", AppStart.runUntil(login::isFinishing));
		ShadowActivity main = shadowOf(ui.getActivity());
		main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
	}

	/** Clicks the row of a list whose item is the text (scrolled to, as the user does); false without one. */
	private static boolean clickRow(View v, String text) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				if (text.equals(list.getItemAtPosition(i))) return list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickRow(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The first view of the type showing the text (a text field: its hint), or null. */
	private static <V extends View> V find(View v, Class<V> type, String text) {
		CharSequence shown = v instanceof TextInputWithHint ? ((TextInputWithHint) v).getHint() : v instanceof TextView ? ((TextView) v).getText() : null;
		if (type.isInstance(v) && shown != null && shown.toString().startsWith(text)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}
}
