package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.model.LoginState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.util.ActivityWithLoginState;
import de.brilaro.cewe.xtci.XTCIService;

public class UserLoginActivityTest extends AppStart {

	/** A refused password keeps the login open with an error; the account's password logs in and the login is remembered. */
	@Test
	public void logInWithTheShopsAccount() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		XTCIService xtci = RunningApp.offMain(() -> {
			// brings the modules up to the XTCI one, as the start screen does
			AbsApplicationCewe.getMXtciService(RuntimeEnvironment.getApplication());
			return AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication());
		});
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		TextInputWithHint email = login.findViewById(R.id.email);
		TextInputWithHint password = login.findViewById(R.id.password);
		// the remembered login is filled in first
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));

		email.setText("customer@example.com");
		password.setText("wrong-one");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertFalse(login.isFinishing());
		assertFalse(xtci.isLoggedIn());

		password.setText("secret-123");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(AppStart.runUntil(login::isFinishing));
		assertEquals(LoginState.LoggedIn, ActivityWithLoginState.Companion.getResult(shadowOf(login).getResultIntent()));
		assertTrue(xtci.isLoggedIn());
		assertEquals("customer@example.com", RunningApp.offMain(() -> AbsApplicationCewe.getMCart(login).getRememberedLogin()));
	}
}
