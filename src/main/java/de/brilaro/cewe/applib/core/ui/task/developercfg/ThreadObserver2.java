package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Watches the process's threads while a screen is shown: every few seconds it logs the live thread
 * count and the threads that appeared since the last look. Starting twice keeps one observation.
 */
public class ThreadObserver2 {

	private static final Logger logger = LoggerFactory.getLogger(ThreadObserver2.class);
	private static final long PERIOD_MS = 10 * 1000;
	private static final ThreadObserver2 INSTANCE = new ThreadObserver2();

	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ThreadObserver2");
		t.setDaemon(true);
		return t;
	});
	private ScheduledFuture<?> mTask;
	private Set<String> mKnown = new HashSet<>();

	public static ThreadObserver2 getInstance() {
		return INSTANCE;
	}

	public synchronized void startObserving(Context context) {
		if (mTask != null) {
			return;
		}
		logger.info("observing threads of {}", context != null ? context.getPackageName() : "?");
		mTask = mExecutor.scheduleWithFixedDelay(this::observe, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
	}

	public synchronized void stopObserving() {
		if (mTask != null) {
			mTask.cancel(false);
			mTask = null;
		}
	}

	private void observe() {
		Set<String> now = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			now.add(t.getName() + "#" + t.getId());
		}
		Set<String> added = new HashSet<>(now);
		added.removeAll(mKnown);
		mKnown = now;
		logger.info("threads alive: {}, new: {}", now.size(), added);
	}

	/**
	 * Logs the Java heap (used / max) and the native heap allocation.
	 */
	public static void logHeap() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		logger.info("heap: {} KB used of {} KB max, native: {} KB allocated",
				used / 1024, rt.maxMemory() / 1024, Debug.getNativeHeapAllocatedSize() / 1024);
	}
}
