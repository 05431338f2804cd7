package std.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import std.Panic;

/**
 * The executors of the program: the main (UI) thread and the shared background pools.
 */
public final class Exec {
	/**
	 * Creates the thread pools behind the shared executors; set before init() to replace the
	 * default ThreadPoolExecutor.
	 */
	public interface ExecutorServiceFactory {
		java.util.concurrent.ExecutorService create(int corePoolSize, int maxPoolSize, int keepAliveTime, TimeUnit unit,
													BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory);
	}

	/**
	 * What a scoped executor does with work after its scope was left.
	 */
	public enum WhenOutOfScope {
		/**
		 * the work is dropped
		 */
		Ignore
	}

	private static final int CPUS = Math.max(1, Runtime.getRuntime().availableProcessors());

	private static ExecutorServiceFactory sFactory = (core, max, keepAlive, unit, queue, threadFactory) -> {
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(core, max, keepAlive, unit, queue, threadFactory);
		pool.allowCoreThreadTimeOut(true);
		return pool;
	};

	private static Executor sMain;
	private static ExecutorService sBackground;
	private static ExecutorService sLimitedBackground;
	private static ExecutorService sLowPriority;
	private static ExecutorService sMainBackground;

	private Exec() {
	}

	public static synchronized void setExecutorServiceFactory(ExecutorServiceFactory factory) {
		sFactory = factory;
	}

	/**
	 * Creates the shared executors with the current factory. Executors are also created on first
	 * use.
	 */
	public static synchronized void init() {
		inBackground();
		inLimitedBackground();
		inLowPriority();
		inMainBackground();
	}

	/**
	 * @return the main (UI) thread; work is posted to its Looper
	 */
	public static synchronized Executor inMain() {
		if (sMain == null) {
			final Handler handler = new Handler(Looper.getMainLooper());
			sMain = runnable -> {
				if (!handler.post(runnable))
					throw new Panic("main looper is gone");
			};
		}
		return sMain;
	}

	/**
	 * @return the pool for general background work
	 */
	public static synchronized Executor inBackground() {
		if (sBackground == null)
			sBackground = createShared("background", 4 * CPUS, Thread.NORM_PRIORITY);
		return sBackground;
	}

	/**
	 * @return a pool of one thread per processor, for work that loads the processors
	 */
	public static synchronized Executor inLimitedBackground() {
		if (sLimitedBackground == null)
			sLimitedBackground = createShared("limited", CPUS, Thread.NORM_PRIORITY);
		return sLimitedBackground;
	}

	/**
	 * @return a low priority thread, for work nobody waits for
	 */
	public static synchronized Executor inLowPriority() {
		if (sLowPriority == null)
			sLowPriority = createShared("lowprio", 1, Thread.MIN_PRIORITY);
		return sLowPriority;
	}

	/**
	 * @return one background thread; work submitted there runs in submission order
	 */
	public static synchronized Executor inMainBackground() {
		if (sMainBackground == null)
			sMainBackground = createShared("mainbackground", 1, Thread.NORM_PRIORITY);
		return sMainBackground;
	}

	/**
	 * @return an executor handing work on to exec while the scope is not left
	 */
	public static Executor inScope(final Executor exec, final WhenOutOfScope whenOutOfScope, final Scope scope) {
		return runnable -> {
			if (scope.isLeft()) return;
			exec.submit(() -> {
				if (!scope.isLeft()) runnable.run();
			});
		};
	}

	public static boolean isMainThread() {
		final Looper main = Looper.getMainLooper();
		return main != null && main.getThread() == Thread.currentThread();
	}

	/**
	 * @throws Panic if not called on the main thread
	 */
	public static void assertMainThread() {
		if (!isMainThread())
			throw new Panic("not on the main thread: " + Thread.currentThread().getName());
	}

	public static ExecutorService newFixedThreadPool(int threads, ThreadFactory threadFactory) {
		return from(Executors.newFixedThreadPool(threads, threadFactory));
	}

	/**
	 * @param priority of the threads, see Thread.setPriority
	 */
	public static ExecutorService newFixedThreadPool(int threads, String name, int priority) {
		return from(Executors.newFixedThreadPool(threads, threadFactory(name, priority)));
	}

	public static ExecutorService from(final java.util.concurrent.ExecutorService service) {
		return new ExecutorService() {
			@Override
			public void submit(Runnable runnable) {
				service.execute(runnable);
			}

			@Override
			public void shutdown() {
				service.shutdown();
			}
		};
	}

	private static ExecutorService createShared(String name, int threads, int priority) {
		return from(sFactory.create(threads, threads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory(name, priority)));
	}

	private static ThreadFactory threadFactory(final String name, final int priority) {
		final AtomicInteger count = new AtomicInteger();
		return runnable -> {
			final Thread t = new Thread(runnable, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
			return t;
		};
	}
}
