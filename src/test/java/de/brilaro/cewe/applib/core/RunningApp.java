package de.brilaro.cewe.applib.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.SharedPreferencesConfig;
import de.brilaro.cewe.xtci.CWCXTCIService;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import dlpportal.DlpPortalServer;
import xtci.XTCIServer;

/**
 * For tests under {@code @Config(application = ApplicationCeweFotowelt.class)}: the app as after its
 * setup (partner 1 in Germany, XTCI at the stand-in), and calls off the main thread while the main
 * looper runs.
 */
public class RunningApp {

	/** Stores what the setup screens store; call before anything brings the modules up. */
	public static void setUp(XTCIServer xtci) {
		SharedPreferencesConfig config = SharedPreferencesConfig.getInstance();
		CWCXTCIService xtciConfig = new CWCXTCIService(config);
		xtciConfig.getEntry(CWCXTCIService.XTCI_SERVER_URL).setString(xtci.getUrl());
		xtciConfig.setKeyaccount(1);
		xtciConfig.setCountry("DE");
		xtciConfig.setLanguage("de");
		new CWMSetup.CWCSetup(config).setSetupComplete(true);
		config.commit();
		// the runtime context of the graphics tells Android from plain Java by this name
		System.setProperty("java.runtime.name", "Android Runtime");
	}

	/** Like setUp(xtci), with the design portal (DLP) at the stand-in, as the developer setting sets it. */
	public static void setUp(XTCIServer xtci, DlpPortalServer portal) {
		setUp(xtci);
		SharedPreferencesConfig config = SharedPreferencesConfig.getInstance();
		new CWMConfiguration.CWCConfigPhotoworld(RuntimeEnvironment.getApplication(), config).setDlpServer(portal.getUrl());
		config.commit();
	}

	/** Runs the call on a thread of its own while the main looper (and its clock) runs. */
	public static <T> T offMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task, "test").start();
		long deadline = System.currentTimeMillis() + 120000;
		while (!task.isDone() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return task.get(1, TimeUnit.MILLISECONDS);
	}
}
