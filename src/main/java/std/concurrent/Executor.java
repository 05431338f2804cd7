package std.concurrent;

/**
 * Runs submitted work later, on a thread of its own choice (see Exec).
 */
public interface Executor {
	void submit(Runnable runnable);
}
