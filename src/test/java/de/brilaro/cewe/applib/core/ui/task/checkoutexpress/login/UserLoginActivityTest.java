/*
 * Launches the app through ProductFlow.up, then opens UserLoginActivity against the app's
 * XTCIService and tries two passwords on the same account. The refused password must open a dialog
 * whose text is the refusal message formatted with the partner's name and its country; after the
 * dialog is dismissed the activity is still open and the service is not logged in. The correct
 * password finishes the activity with LoginState.LoggedIn in its result intent, and the service
 * then reports a login. The cart's remembered login, read through RunningApp.offMain, must be the
 * typed e-mail.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.ActivityWithLoginState;
import de.brilaro.cewe.xtci.XTCIService;

public class UserLoginActivityTest extends AppStart {

	/** In the started app, a refused password keeps the login open with an error naming the partner and its country; the account's password logs in and the login is remembered. */
	@Test
	public void logInWithTheShopsAccount() throws Exception {
		UIController ui = ProductFlow.up();
		XTCIService xtci = AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication());
		// setup() takes the activity through create, start and resume, so its views can be found
		// straight away.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		TextInputWithHint email = login.findViewById(R.id.email);
		TextInputWithHint password = login.findViewById(R.id.password);
		// the remembered login is filled in first
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));

		// Typing starts only once no dialog is showing, so the showing dialog awaited below can
		// only be the one opened by this attempt.
		email.setText("customer@example.com");
		password.setText("wrong-one");
		login.findViewById(R.id.login_button).performClick();
		// the app's error dialog names the partner and its country
		String refused = login.getString(R.string.form_login_user_password_invalid_new, "Photo shop Germany", "Germany (en)");
		// Waits until the latest dialog is showing and its view tree contains the exact formatted
		// message; a message with other wording never matches.
		ProductFlow.until(ui, refused, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused) != null);
		// Dismissing it means the next attempt's result is not hidden behind this dialog.
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(login.isFinishing());
		assertFalse(xtci.isLoggedIn());

		password.setText("secret-123");
		login.findViewById(R.id.login_button).performClick();
		// The activity finishing is the sign that the login went through; its result intent is
		// read afterwards.
		assertTrue(AppStart.runUntil(login::isFinishing));
		assertEquals(LoginState.LoggedIn, ActivityWithLoginState.Companion.getResult(shadowOf(login).getResultIntent()));
		assertTrue(xtci.isLoggedIn());
		assertEquals("customer@example.com", RunningApp.offMain(() -> AbsApplicationCewe.getMCart(login).getRememberedLogin()));
	}
}
