package std.concurrent;

/**
 * Work which can be asked whether it was interrupted.
 */
public interface Interruptible {
	boolean isInterrupted();
}
