package de.brilaro.cewe.applib.core;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.mbus.MessageBusFactory;

/**
 * The app's module manager: the CEWE modules of configureCEWE, created in dependency order. It
 * knows whether its latest creation run has finished.
 */
public class CFWModuleManager extends CWModuleManager {

	/**
	 * Told when the start-up fails; registered on the standard message bus as
	 * "STARTUPFAIL_SERVICE".
	 */
	public interface CWStartupFailService {
		void onInternetFailed(Throwable thr);

		/**
		 * A module the app cannot start without failed.
		 */
		void onCriticalError(Throwable thr);

		/**
		 * XTCI refuses the partner chosen in the setup (code 1, partner account disabled).
		 */
		void onClientDisabled(Throwable thr);
	}

	private Future<?> mRun;

	public CFWModuleManager(ExecutorService exec, List<CWModule> modules) {
		super(exec, modules);
	}

	@Override
	public Future<?> start() {
		Future<?> run = super.start();
		synchronized (this) {
			mRun = run;
		}
		return run;
	}

	/**
	 * Tells the STARTUPFAIL_SERVICE: a failure caused by the network as an internet failure,
	 * XTCI's refusal of a disabled partner as the client disabled, any other as a critical error.
	 */
	@Override
	protected void onModuleFailed(CWModule module, RuntimeException e) {
		CWStartupFailService service = MessageBusFactory.getStandardBus().getService("STARTUPFAIL_SERVICE", CWStartupFailService.class);
		if (XTCIException.isException(e, 1)) {
			service.onClientDisabled(e);
			return;
		}
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof IOException) {
				service.onInternetFailed(e);
				return;
			}
		}
		service.onCriticalError(e);
	}

	/**
	 * True once the latest creation run has created (or skipped) every module.
	 */
	public synchronized boolean isDone() {
		return mRun != null && mRun.isDone();
	}
}
