/*
 * Checks that CFWModuleManager, started with five test modules on a single-thread executor,
 * reports each module whose create fails to the startup-fail service on the standard bus. The
 * service is registered under its bus name before the manager is built. The test then waits on the
 * future that start returns and compares the collected report words in order. The expected words
 * show the mapping: the UnknownHostException gives "internet", the IllegalStateException gives
 * "critical" and the XTCIException gives "disabled".
 */
package de.brilaro.cewe.applib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.mbus.MessageBusFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CFWModuleManagerTest {

	/**
	 * The service's callbacks may run on the executor's thread while the test thread reads the
	 * list, so every add goes through the synchronized wrapper.
	 */
	private final List<String> mReported = Collections.synchronizedList(new ArrayList<>());

	// registered weakly on the bus, so the test keeps it
	private final CFWModuleManager.CWStartupFailService mService = new CFWModuleManager.CWStartupFailService() {
		@Override
		public void onInternetFailed(Throwable thr) {
			mReported.add("internet");
		}

		@Override
		public void onCriticalError(Throwable thr) {
			mReported.add("critical");
		}

		@Override
		public void onClientDisabled(Throwable thr) {
			mReported.add("disabled");
		}
	};

	/**
	 * A module with the given id and dependency ids whose create succeeds when failure is null and
	 * otherwise throws CriticalModuleException wrapping it. Destroy does nothing.
	 */
	private static class M extends CWModule {
		private final Exception mFailure;

		M(String id, Exception failure, String... deps) {
			// Each dependency id becomes one ModuleDependency. With no ids, the array is empty.
			super(id, Arrays.stream(deps).map(ModuleDependency::new).toArray(ModuleDependency[]::new));
			mFailure = failure;
		}

		@Override
		protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
			if (mFailure != null) {
				throw new CriticalModuleException(mFailure);
			}
		}

		@Override
		protected void cwModuleDestroy(CWModuleManager manager) {
		}
	}

	@Test
	public void failedModulesAreReportedToTheStartupFailService() throws Exception {
		MessageBusFactory.getStandardBus().registerServiceWeakly("STARTUPFAIL_SERVICE", CFWModuleManager.CWStartupFailService.class, mService);
		// Graph: config has no dependencies; xtci, resources and prices depend on config;
		// workspace depends on xtci, so xtci's failure leaves workspace unable to come up.
		CFWModuleManager mm = new CFWModuleManager(Executors.newSingleThreadExecutor(), Arrays.asList(
				new M("config", null),
				new M("xtci", new UnknownHostException("xtci.example"), "config"),
				new M("workspace", null, "xtci"),
				new M("resources", new IllegalStateException("broken database"), "config"),
				new M("prices", new XTCIException(1, "partner account disabled"), "config")));

		// The timeout makes a start that never completes fail the test with a TimeoutException
		// instead of hanging.
		mm.start().get(10, TimeUnit.SECONDS);

		// the network failure, the other failure and XTCI's refusal of the partner, but not the skipped dependent
		assertEquals(Arrays.asList("internet", "critical", "disabled"), mReported);
		assertTrue(mm.isDone());
		// Workspace counts as failed although its own mFailure is null, because its dependency
		// xtci failed.
		assertTrue(mm.hasFailed("workspace"));
	}
}
