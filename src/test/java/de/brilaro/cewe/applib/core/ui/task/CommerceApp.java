package de.brilaro.cewe.applib.core.ui.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.stubs.onlineassets.OnlineAssetsServer;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.i18n.CountryCode;
import xtci.XTCIServer;

/**
 * The running app for the commerce screens (tests under {@code @Config(application = ApplicationCeweFotowelt.class)}):
 * the XTCI replacement on 127.0.0.1, the first-run setup finished as its screen does (partner 1, Germany)
 * and the modules up to the XTCI service created.
 */
public final class CommerceApp {
	public static XTCIServer sXtci;
	private static OnlineAssetsServer sAssets;

	/** In {@code @BeforeClass}: before the app is created. */
	public static void startServer() throws Exception {
		sXtci = XTCIServer.start(new File("stubs/xtci/files"));
		// the design portal's address the resources prefetch asks for
		sAssets = OnlineAssetsServer.start(Files.createTempDirectory("assets").toFile());
		System.setProperty("onlineassets.url", sAssets.getUrl());
		System.setProperty("java.runtime.name", "Android Runtime");
	}

	/** In {@code @AfterClass}. */
	public static void stopServer() {
		sXtci.close();
		sAssets.close();
	}

	/** The app's XTCI service once the setup is finished. */
	public static XTCIService ready() throws Exception {
		AbsApplicationCewe app = (AbsApplicationCewe) RuntimeEnvironment.getApplication();
		return background(() -> {
			CWModuleManager mm;
			CWMSetup setup;
			while ((mm = app.getCEWEModuleManager()) == null || (setup = (CWMSetup) mm.getPendingModule(CWMSetup.ID)).getConfiguration() == null) {
				Thread.sleep(20);
			}
			if (!setup.getConfiguration().isSetupComplete()) {
				// the app's setting of its XTCI server, pointed at the replacement
				CWConfigAbstraction config = mm.getModule(CWMConfiguration.class).getConfigDelegate();
				config.getEntry(CWCXTCIService.XTCI_SERVER_URL).setString(sXtci.getUrl());
				config.getEntry(CWCXTCIService.XTCI_SERVER_MODE).setString(XTCIServerData.Mode.TEST.name());
				CWMSetup.finishSetup(app, mm, 1, CountryCode.getByCode("DE"), AbsAnalyticsCewe.PartnerSelectionType.MANUAL);
				setup.setupFinished();
			}
			return AbsApplicationCewe.getXtciService(app);
		});
	}

	/** Runs the call on another thread while the main looper runs. */
	public static <T> T background(Callable<T> call) throws Exception {
		CompletableFuture<T> f = CompletableFuture.supplyAsync(() -> {
			try {
				return call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		idleUntil(f::isDone);
		try {
			return f.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause().getCause();
		}
	}

	/** Runs the main looper until the condition holds (at most 60 s). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
