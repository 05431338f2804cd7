package std.concurrent;

/**
 * A non-reentrant ("flat") lock: a second lock() waits even on the holding thread, and
 * tryLock() fails. Used to keep a nested or repeated call out while work is going on.
 */
public class FlatLock extends TransferableLock {
	/**
	 * Runs the block only if the lock is free, holding it meanwhile; otherwise does nothing.
	 */
	public void tryLocked(Runnable block) {
		if (!tryLock()) return;
		try {
			block.run();
		} finally {
			unlock();
		}
	}
}
