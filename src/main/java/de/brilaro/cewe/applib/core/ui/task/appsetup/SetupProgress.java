package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of the app start: from startOperation until stopOperation it follows the module
 * manager's creation of its modules and tells its listeners (the wait screens) how far it is.
 */
public final class SetupProgress {

	public interface Listener {
		/**
		 * @param progress 0..1, the share of the manager's modules created so far
		 * @param step     the module being created, null unless the operation shows its steps
		 * @param running  false once the operation stopped
		 */
		void onSetupProgress(float progress, String step, boolean running);
	}

	private static final List<Listener> sListeners = new CopyOnWriteArrayList<>();
	private static CWModuleManager sModuleManager;
	private static boolean sRunning;
	private static boolean sShowSteps;
	private static int sStarted;
	private static int sCompleted;
	private static String sStep;

	private static final AbsModuleManager.ModuleListener sModuleListener = new AbsModuleManager.ModuleListener() {
		@Override
		public void onModuleInitStarted(AbsModuleManager<?> manager, IModule module) {
			synchronized (SetupProgress.class) {
				sStarted++;
				sStep = module.getClass().getSimpleName();
			}
			fire();
		}

		@Override
		public void onModuleInitComplete(AbsModuleManager<?> manager, IModule module) {
			synchronized (SetupProgress.class) {
				sCompleted++;
			}
			fire();
		}
	};

	private SetupProgress() {
	}

	public static synchronized void setModuleManager(CWModuleManager moduleManager) {
		if (sModuleManager != null && sRunning) {
			sModuleManager.unregisterModuleListener(sModuleListener);
		}
		sModuleManager = moduleManager;
		if (sModuleManager != null && sRunning) {
			sModuleManager.registerModuleListener(sModuleListener, true);
		}
	}

	/**
	 * Starts following the module manager; modules created before count as done. A second start
	 * while running changes nothing but the steps flag.
	 *
	 * @param showSteps the listeners get the name of the module being created
	 */
	public static void startOperation(boolean showSteps) {
		synchronized (SetupProgress.class) {
			sShowSteps = showSteps;
			if (sRunning) {
				return;
			}
			sRunning = true;
			sStarted = 0;
			sCompleted = 0;
			sStep = null;
			if (sModuleManager != null) {
				// notifyInitialized: the modules created so far are reported at once
				sModuleManager.registerModuleListener(sModuleListener, true);
			}
		}
		fire();
	}

	/** Ends the operation: the listeners learn it is done (progress 1). */
	public static void stopOperation() {
		synchronized (SetupProgress.class) {
			if (!sRunning) {
				return;
			}
			sRunning = false;
			if (sModuleManager != null) {
				sModuleManager.unregisterModuleListener(sModuleListener);
			}
		}
		fire();
	}

	public static synchronized boolean isRunning() {
		return sRunning;
	}

	/** 0..1; 1 once stopped. */
	public static synchronized float getProgress() {
		if (!sRunning) {
			return 1f;
		}
		final int total = sModuleManager == null ? 0 : sModuleManager.getCreationOrder().size();
		if (total == 0) {
			return 0f;
		}
		return Math.min(1f, sCompleted / (float) total);
	}

	public static synchronized String getStep() {
		return sRunning && sShowSteps ? sStep : null;
	}

	/** The listener is told the current progress at once. */
	public static void addListener(Listener listener) {
		sListeners.add(listener);
		listener.onSetupProgress(getProgress(), getStep(), isRunning());
	}

	public static void removeListener(Listener listener) {
		sListeners.remove(listener);
	}

	private static void fire() {
		final float progress = getProgress();
		final String step = getStep();
		final boolean running = isRunning();
		for (Listener l : sListeners) {
			l.onSetupProgress(progress, step, running);
		}
	}
}
