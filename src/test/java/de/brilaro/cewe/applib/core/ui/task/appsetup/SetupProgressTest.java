/*
 * Runs SetupProgress against a real CWModuleManager that holds two test modules, where "setup"
 * depends on "config" and blocks in its creation on a latch. The listener copies the last
 * progress, step name and running flag into one-element arrays, because the lambda can write to
 * array slots but not to local variables. With config created and setup waiting, progress must be
 * 0.5, the step "Setup" and running true. After the latch opens, progress reaches 1, and
 * stopOperation clears the step and the running flag. The finally block removes the static
 * registrations, so later tests do not see this manager or listener.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The progress the wait screen shows while the app start creates its modules.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupProgressTest {

	/**
	 * Config creates and destroys nothing; its role here is to meet setup's dependency, so one of
	 * the two modules is done while setup waits.
	 */
	static class Config extends CWModule {
		Config() {
			super("config");
		}

		@Override
		protected void cwModuleCreate(CWModuleManager manager) {
		}

		@Override
		protected void cwModuleDestroy(CWModuleManager manager) {
		}
	}

	/** Like the setup module: its creation waits until the user finished the setup. */
	static class Setup extends CWModule {
		/**
		 * A count of 1 means the single countDown in the test releases the waiting creation.
		 */
		final CountDownLatch finished = new CountDownLatch(1);

		Setup() {
			// The dependency makes the manager create config before setup, which is why progress
			// stands at 1 of 2 modules, 0.5, while setup blocks.
			super("setup", new ModuleDependency("config"));
		}

		@Override
		protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
			try {
				finished.await();
			} catch (InterruptedException e) {
				// An interrupted wait is reported as a critical module failure rather than as a
				// normal return.
				throw new CriticalModuleException(e);
			}
		}

		@Override
		protected void cwModuleDestroy(CWModuleManager manager) {
		}
	}

	@Test
	public void followsTheModulesUntilStopped() throws Exception {
		Setup setup = new Setup();
		CWModuleManager mm = new CWModuleManager(Executors.newSingleThreadExecutor(), Arrays.asList(setup, new Config()));
		float[] last = new float[1];
		String[] step = new String[1];
		boolean[] running = new boolean[1];
		SetupProgress.Listener listener = (progress, s, r) -> {
			last[0] = progress;
			step[0] = s;
			running[0] = r;
		};
		// The manager is set and the operation started before the listener is added, so the
		// listener sees only updates from the run started below.
		SetupProgress.setModuleManager(mm);
		SetupProgress.startOperation(true);
		SetupProgress.addListener(listener);
		try {
			Future<?> run = mm.start();
			// Polls at most 100 times at 20 ms, about 2 s; if 0.5 is never reached, the assertion
			// below fails with the last value seen.
			for (int i = 0; i < 100 && last[0] < 0.5f; i++) {
				Thread.sleep(20);
			}
			// config is created, setup waits for the user
			assertEquals(0.5f, last[0], 0.001f);
			assertEquals("Setup", step[0]);
			assertTrue(running[0]);

			setup.finished.countDown();
			// Waits at most 5 s for the run to finish; a setup that still blocks ends the test
			// with a TimeoutException.
			run.get(5, TimeUnit.SECONDS);
			assertEquals(1f, last[0], 0.001f);

			SetupProgress.stopOperation();
			assertFalse(running[0]);
			assertNull(step[0]);
		} finally {
			// Called again here so that a failed assertion does not leave the operation running;
			// on the passing path it is simply a second stop.
			SetupProgress.stopOperation();
			SetupProgress.removeListener(listener);
			SetupProgress.setModuleManager(null);
		}
	}
}
