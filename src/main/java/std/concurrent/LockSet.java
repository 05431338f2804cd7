package std.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * One lock per key: lock(key) waits while another thread holds the same key; other keys go on.
 */
public final class LockSet<K> {
	private final Map<K, Thread> mHolders;

	private LockSet(Map<K, Thread> holders) {
		mHolders = holders;
	}

	public static <K> LockSet<K> createLockHashSet() {
		return new LockSet<>(new HashMap<>());
	}

	public void lock(K key) throws InterruptedException {
		synchronized (mHolders) {
			while (mHolders.containsKey(key)) mHolders.wait();
			mHolders.put(key, Thread.currentThread());
		}
	}

	public void unlock(K key) {
		synchronized (mHolders) {
			if (mHolders.remove(key) != null) mHolders.notifyAll();
		}
	}
}
