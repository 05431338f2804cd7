package de.brilaro.cewe.applib.core.utils.push;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import xtci.XTCIServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTokenTest {

	static XTCIServer sXtci;

	@BeforeClass
	public static void startServer() throws Exception {
		sXtci = XTCIServer.start(new File("stubs/xtci/files"));
	}

	@AfterClass
	public static void stopServer() {
		sXtci.close();
	}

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
		assertFalse(registered(xtci));

		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
		RunningApp.offMain(() -> {
			while (!registered(xtci)) {
				Thread.sleep(50);
			}
			return true;
		});
	}
}
