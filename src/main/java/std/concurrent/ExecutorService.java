package std.concurrent;

/**
 * An Executor owning its threads, which end after shutdown().
 */
public interface ExecutorService extends Executor {
	/**
	 * Work already submitted still runs; new work is rejected.
	 */
	void shutdown();
}
