/*
 * Logs a customer into the running app's XTCI service and checks that a new Firebase token reaches
 * it. registered counts a getPushevents call that throws XTCIException as not registered yet. The
 * test polls registered off the main thread after calling onNewToken.
 */
package de.brilaro.cewe.applib.core.utils.push;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTokenTest extends AppStart {

	/**
	 * Returns true only when getPushevents on the backing XTCI returns without XTCIException for
	 * the current server data and session.
	 */
	static boolean registered(XTCIService xtci) {
		try {
			xtci.getBackingXTCI().getPushevents(xtci.getServerData(), xtci.getSession());
			return true;
		} catch (XTCIException e) {
			return false;
		}
	}

	@Test
	public void newTokenReachesXtci() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(sXtci);

		XTCIService xtci = RunningApp.offMain(() -> {
			// brings the modules up to the XTCI one, as the start screen does
			AbsApplicationCewe.getMXtciService(app);
			return AbsApplicationCewe.getXtciService(app);
		});
		xtci.login("customer@example.com", "secret-123");
		// The call must fail before any token exists, so a later success can only be due to
		// onNewToken.
		assertFalse(registered(xtci));

		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
		RunningApp.offMain(() -> {
			// Polls every 50 ms with no limit of its own, waiting for the token's registration to
			// arrive.
			while (!registered(xtci)) {
				Thread.sleep(50);
			}
			return true;
		});
	}
}
