package de.brilaro.cewe.app;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Creates the app's modules in the background, each after the modules it depends on
 * ({@link CWModule#getDependencies()}), in the given order where dependencies leave a choice.
 * Listeners learn when each module starts and completes its creation. A module that fails is
 * logged, and the modules depending on it are not created.
 */
public class CWModuleManager extends AbsModuleManager<CWModuleManager> {

	private static final Logger sLog = LoggerFactory.getLogger(CWModuleManager.class);

	private final ExecutorService mExec;
	private final Map<String, CWModule> mModules = new LinkedHashMap<>();
	// modules whose creation completed, in creation order
	private final List<CWModule> mCreated = new ArrayList<>();
	private final Set<String> mFailed = new HashSet<>();
	// raised by reset and destroy, so a creation run still going stops
	private int mGeneration;

	public CWModuleManager(ExecutorService exec, List<CWModule> modules) {
		super(null);
		mExec = exec != null ? exec : Executors.newSingleThreadExecutor();
		for (CWModule m : modules) {
			if (mModules.containsKey(m.getId())) {
				throw new IllegalArgumentException("module registered twice: " + m.getId());
			}
			mModules.put(m.getId(), m);
			addModule(m);
		}
	}

	/**
	 * The order the modules are created in: each after its dependencies, otherwise as given.
	 *
	 * @throws IllegalStateException on a dependency that is not registered or a cycle
	 */
	public synchronized List<CWModule> getCreationOrder() {
		List<CWModule> order = new ArrayList<>();
		Set<String> placed = new HashSet<>();
		List<CWModule> open = new ArrayList<>(mModules.values());
		for (CWModule m : open) {
			for (ModuleDependency d : m.getDependencies()) {
				if (!mModules.containsKey(d.getId())) {
					throw new IllegalStateException("module " + m.getId() + " depends on unknown module " + d.getId());
				}
			}
		}
		while (!open.isEmpty()) {
			CWModule next = null;
			for (CWModule m : open) {
				if (allPlaced(m, placed)) {
					next = m;
					break;
				}
			}
			if (next == null) {
				throw new IllegalStateException("cyclic module dependencies among " + open);
			}
			open.remove(next);
			placed.add(next.getId());
			order.add(next);
		}
		return order;
	}

	private static boolean allPlaced(CWModule m, Set<String> placed) {
		for (ModuleDependency d : m.getDependencies()) {
			if (!placed.contains(d.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the modules not created yet, in the background.
	 *
	 * @return the creation run; done when every module is created or skipped
	 * @throws IllegalStateException if the dependencies cannot be satisfied
	 */
	public Future<?> start() {
		final List<CWModule> order = getCreationOrder();
		final int generation;
		synchronized (this) {
			generation = mGeneration;
		}
		// each module is created on the executor once its dependencies are, so a module that waits
		// in its creation for a later one (prefetch for XTCI, setup for the user) holds up only its dependents
		FutureTask<Void> run = new FutureTask<>(() -> {
			CompletionService<Object> completed = new ExecutorCompletionService<>(mExec);
			Map<String, Future<?>> created = new HashMap<>();
			List<CWModule> waiting = new ArrayList<>(order);
			while (!waiting.isEmpty()) {
				CWModule next = null;
				for (CWModule w : waiting) {
					if (dependenciesDone(w, created)) {
						next = w;
						break;
					}
				}
				if (next == null) {
					// wait until one more creation completes
					completed.take();
					continue;
				}
				waiting.remove(next);
				final CWModule m = next;
				created.put(m.getId(), completed.submit(() -> {
					synchronized (this) {
						if (generation != mGeneration || mCreated.contains(m)) {
							return;
						}
						String failedDep = failedDependency(m);
						if (failedDep != null) {
							sLog.error("module {} is not created, its dependency {} failed", m.getId(), failedDep);
							mFailed.add(m.getId());
							return;
						}
					}
					create(m);
				}, null));
			}
			for (Future<?> f : created.values()) {
				f.get();
			}
			return null;
		});
		new Thread(run, "module creation").start();
		return run;
	}

	private static boolean dependenciesDone(CWModule m, Map<String, Future<?>> created) {
		for (ModuleDependency d : m.getDependencies()) {
			Future<?> f = created.get(d.getId());
			if (f == null || !f.isDone()) {
				return false;
			}
		}
		return true;
	}

	private String failedDependency(CWModule m) {
		for (ModuleDependency d : m.getDependencies()) {
			if (mFailed.contains(d.getId())) {
				return d.getId();
			}
		}
		return null;
	}

	/**
	 * Told when a module failed to start (its dependents are skipped); does nothing here.
	 */
	protected void onModuleFailed(CWModule module, RuntimeException e) {
	}

	private void create(CWModule m) {
		fireModuleInitStarted(m);
		try {
			m.onModuleCreate(this);
		} catch (RuntimeException e) {
			sLog.error("module {} failed to start", m.getId(), e);
			synchronized (this) {
				mFailed.add(m.getId());
			}
			onModuleFailed(m, e);
			return;
		}
		synchronized (this) {
			mFailed.remove(m.getId());
			mCreated.add(m);
		}
		fireModuleInitComplete(m);
	}

	/**
	 * The module of the class once it is created, null before.
	 */
	@Override
	public synchronized <M> M getModule(Class<M> moduleClass) {
		for (CWModule m : mCreated) {
			if (moduleClass.isInstance(m)) {
				return moduleClass.cast(m);
			}
		}
		return null;
	}

	/**
	 * The module of the id once it is created, null before.
	 */
	@Override
	public synchronized IModule getModule(String id) {
		CWModule m = mModules.get(id);
		return m != null && mCreated.contains(m) ? m : null;
	}

	public synchronized <M> M getModule(String id, Class<M> moduleClass) {
		return moduleClass.cast(getModule(id));
	}

	/**
	 * The registered module of the id, created or not; null for an unknown id.
	 */
	public synchronized CWModule getPendingModule(String id) {
		return mModules.get(id);
	}

	public synchronized boolean hasFailed(String id) {
		return mFailed.contains(id);
	}

	/**
	 * Runs a module's job in the background; its failure is logged.
	 */
	public Future<?> executeBackground(final String name, final Callable<?> job) {
		return mExec.submit(() -> {
			try {
				return job.call();
			} catch (Exception e) {
				sLog.error("background job '{}' failed", name, e);
				throw e;
			}
		});
	}

	/**
	 * Lets every created module drop its outside registrations, newest first, and forgets that they
	 * were created, so {@link #start()} creates them again.
	 */
	public void reset() {
		List<CWModule> created;
		synchronized (this) {
			mGeneration++;
			created = new ArrayList<>(mCreated);
			mCreated.clear();
			mFailed.clear();
			clearInitialized();
		}
		for (int i = created.size() - 1; i >= 0; i--) {
			created.get(i).reset(this);
		}
	}

	/**
	 * Destroys every created module, newest first.
	 */
	public void destroy() {
		List<CWModule> created;
		synchronized (this) {
			mGeneration++;
			created = new ArrayList<>(mCreated);
			mCreated.clear();
			clearInitialized();
		}
		for (int i = created.size() - 1; i >= 0; i--) {
			try {
				created.get(i).onModuleDestroy(this);
			} catch (RuntimeException e) {
				sLog.error("module {} failed to stop", created.get(i).getId(), e);
			}
		}
	}
}
