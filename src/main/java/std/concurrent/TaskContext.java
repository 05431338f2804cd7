package std.concurrent;

/**
 * Given to the work of a TaskWithProgress: it publishes progress there and asks whether the task
 * was interrupted.
 */
public interface TaskContext<P> extends Progress<P> {
}
