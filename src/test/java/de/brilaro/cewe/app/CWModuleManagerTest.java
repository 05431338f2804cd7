/*
 * Checks the order in which CWModuleManager creates and destroys modules, and what happens when
 * modules fail or wait. The test module M records "create" and "destroy" entries in a shared log
 * and checks that its dependencies are reachable while it is being created. The tests compare that
 * log with the expected order for dependency chains, a failing module, a module blocked on a latch
 * in a two-thread pool, and a dependency cycle.
 */
package de.brilaro.cewe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.app.ModuleDependency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CWModuleManagerTest {

	/**
	 * Synchronized because modules may be created on several pool threads, which all append to
	 * this list.
	 */
	private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());

	/**
	 * An inner class, so every instance writes into the log of the running test.
	 */
	private class M extends CWModule {
		private final boolean mFail;

		M(String id, boolean fail, String... deps) {
			// Each dependency id string is wrapped in a ModuleDependency.
			super(id, Arrays.stream(deps).map(ModuleDependency::new).toArray(ModuleDependency[]::new));
			mFail = fail;
		}

		@Override
		protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
			for (ModuleDependency d : getDependencies()) {
				// a dependency is reachable while the module is created
				assertNotNull(manager.getModule(d.getId()));
			}
			// Throwing before the log entry keeps a failed module out of the log.
			if (mFail) {
				throw new CriticalModuleException("broken");
			}
			mLog.add("create " + getId());
		}

		@Override
		protected void cwModuleDestroy(CWModuleManager manager) {
			mLog.add("destroy " + getId());
		}
	}

	@Test
	public void modulesAreCreatedAfterTheirDependenciesAndDestroyedInReverse() throws Exception {
		M config = new M("config", false);
		M res = new M("res", false, "config");
		M xtci = new M("xtci", false, "setup", "res");
		M setup = new M("setup", false, "config");
		// The list is deliberately not in dependency order. A single-thread executor makes the
		// creation order fixed: config first, then res and setup (both need config), and xtci last
		// because it needs setup and res.
		CWModuleManager mm = new CWModuleManager(Executors.newSingleThreadExecutor(), Arrays.asList(xtci, res, setup, config));

		// Before start the module is only pending, so no module of class M can be fetched yet.
		assertSame(xtci, mm.getPendingModule("xtci"));
		assertNull(mm.getModule(M.class));
		mm.start().get(10, TimeUnit.SECONDS);

		assertEquals(Arrays.asList("create config", "create res", "create setup", "create xtci"), mLog);
		assertSame(res, mm.getModule("res", M.class));

		mLog.clear();
		mm.destroy();
		// Destruction runs in the exact reverse of the creation order.
		assertEquals(Arrays.asList("destroy xtci", "destroy setup", "destroy res", "destroy config"), mLog);
	}

	@Test
	public void aFailedModuleSkipsItsDependentsOnly() throws Exception {
		M config = new M("config", false);
		M broken = new M("broken", true, "config");
		M dependent = new M("dependent", false, "broken");
		M other = new M("other", false, "config");
		CWModuleManager mm = new CWModuleManager(Executors.newSingleThreadExecutor(), Arrays.asList(config, broken, dependent, other));

		mm.start().get(10, TimeUnit.SECONDS);

		// other depends only on config, so it is still created; dependent is skipped because
		// broken failed.
		assertEquals(Arrays.asList("create config", "create other"), mLog);
		assertTrue(mm.hasFailed("broken"));
		assertTrue(mm.hasFailed("dependent"));
		assertNull(mm.getModule("dependent"));
	}

	@Test
	public void aModuleWaitingForALaterOneHoldsUpOnlyItsDependents() throws Exception {
		CountDownLatch laterCreated = new CountDownLatch(1);
		// waiting declares no dependency but blocks for up to 5 seconds until later has been
		// created. The pool has two threads, so later can be created while waiting holds one of
		// them.
		M waiting = new M("waiting", false) {
			@Override
			protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
				try {
					if (!laterCreated.await(5, TimeUnit.SECONDS)) {
						throw new CriticalModuleException("later was not created");
					}
				} catch (InterruptedException e) {
					throw new CriticalModuleException(e);
				}
				// The super call performs the dependency check and writes the log entry.
				super.cwModuleCreate(manager);
			}
		};
		M dependent = new M("dependent", false, "waiting");
		M later = new M("later", false) {
			@Override
			protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
				super.cwModuleCreate(manager);
				laterCreated.countDown();
			}
		};
		CWModuleManager mm = new CWModuleManager(Executors.newFixedThreadPool(2), Arrays.asList(waiting, dependent, later));

		mm.start().get(10, TimeUnit.SECONDS);

		// dependent is created only after waiting, which itself finishes only after later.
		assertEquals(Arrays.asList("create later", "create waiting", "create dependent"), mLog);
		assertSame(dependent, mm.getModule("dependent", M.class));
	}

	@Test(expected = IllegalStateException.class)
	public void cyclicDependenciesAreRefused() {
		// a needs b and b needs a. The executor is null, so IllegalStateException must be thrown
		// before any module is run.
		new CWModuleManager(null, Arrays.asList(new M("a", false, "b"), new M("b", false, "a"))).start();
	}
}
