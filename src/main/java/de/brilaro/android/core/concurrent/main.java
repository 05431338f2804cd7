package de.brilaro.android.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs code on the android main (UI) thread.
 */
public final class main {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private main() {
	}

	public static boolean isMain() {
		// by thread: view threads hold the main looper as their own (UIController.setupMainLooperReference)
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Runs at once when called from the main thread, else posts to it.
	 */
	public static void runNow(Runnable r) {
		if (isMain()) {
			r.run();
		} else {
			sHandler.post(r);
		}
	}

	/** Same as {@link #runNow(Runnable)}. */
	public static void run(Runnable r) {
		runNow(r);
	}

	/**
	 * Always posts, so the runnable runs after the current main thread work.
	 */
	public static void runLater(Runnable r) {
		sHandler.post(r);
	}

	public static void runDelayed(long delayMillis, Runnable r) {
		sHandler.postDelayed(r, delayMillis);
	}

	public static void runDelayed(Runnable r, long delayMillis) {
		sHandler.postDelayed(r, delayMillis);
	}

	/**
	 * Runs in the main thread and waits until it ran.
	 */
	public static void ran(Runnable r) throws InterruptedException {
		returnFromMain(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * Computes a value in the main thread and waits for it; a failure is rethrown as RuntimeException.
	 */
	public static <T> T returnFromMain(Callable<T> c) throws InterruptedException {
		if (isMain()) {
			try {
				return c.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		FutureTask<T> task = new FutureTask<>(c);
		sHandler.post(task);
		try {
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Blocking work must not run in the main thread.
	 */
	public static void assertNotInMain() {
		if (isMain()) {
			throw new IllegalStateException("must not be called from the main thread");
		}
	}
}
