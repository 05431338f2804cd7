package std.services.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Destroyable;

/**
 * Becomes the default handler of uncaught exceptions while it exists: tells its listeners about
 * each crash, then hands the crash on to the handler it replaced. destroy() puts that one back.
 */
public class ServiceCrashHandler implements Thread.UncaughtExceptionHandler, Destroyable {
	public interface CrashListener {
		void onCrash(Thread thread, Throwable throwable);
	}

	private final Thread.UncaughtExceptionHandler mPrevious;
	private final List<CrashListener> mListeners = new CopyOnWriteArrayList<>();

	public ServiceCrashHandler() {
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void addCrashListener(CrashListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		for (CrashListener l : mListeners) {
			try {
				l.onCrash(thread, throwable);
			} catch (Throwable t) {
				throwable.addSuppressed(t);
			}
		}
		if (mPrevious != null) mPrevious.uncaughtException(thread, throwable);
		// without one, as the JVM does when no handler is set
		else if (!(throwable instanceof ThreadDeath)) {
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace(System.err);
		}
	}

	@Override
	public void destroy() {
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(mPrevious);
	}
}
