package std.concurrent;

import java.util.concurrent.Semaphore;

/**
 * A non-reentrant lock which is not bound to a thread: one thread may take it and another
 * release it, e.g. a callback after asynchronous work.
 */
public class TransferableLock {
	private final Semaphore mPermit = new Semaphore(1);

	public void lock() throws InterruptedException {
		mPermit.acquire();
	}

	public boolean tryLock() {
		return mPermit.tryAcquire();
	}

	/**
	 * Releases the lock; releasing a lock which is not held does nothing.
	 */
	public void unlock() {
		synchronized (mPermit) {
			if (mPermit.availablePermits() == 0) mPermit.release();
		}
	}

	public boolean isLocked() {
		return mPermit.availablePermits() == 0;
	}
}
