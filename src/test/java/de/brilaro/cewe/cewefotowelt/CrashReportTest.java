package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;

/**
 * J32: an uncaught exception is written down as a crash report; after the next start the report
 * sent from the crash dialog (the developer screen's "Crash in Future") carries it to the
 * support-ticket stand-in, every collector's files complete.
 */
public class CrashReportTest extends AppStart {

	@Test
	public void aCrashReachesTheSupportTicketAfterTheNextStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci);
		new CWMConfiguration.CWCConfigPhotoworld(app, SharedPreferencesConfig.getInstance()).setDevelopmentMode(true);
		UIController first = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> first.getCurrentUIS() instanceof UIS_Development));
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crashed");
		});
		crash.start();
		crash.join();
		File crashes = new File(app.getFilesDir(), "crashes");
		assertTrue(crashes.list().length > 0);

		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_Development));
		AppStart.click(ui.getActivity().getWindow().getDecorView(), "Crash in Future");
		String send = app.getString(R.string.libwdy1_btn_send);
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send) != null));
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), send);
		String sent = app.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, "T000001");
		assertTrue("not sent", AppStart.runUntil(() -> AppStart.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sent) != null));
		// both reports went (the sent ones are deleted)
		assertTrue(crashes.list().length == 0);
		assertFalse(AppStart.sSupport.getTicket("T000001").blobs.containsKey("collector_failure.txt"));
	}
}
