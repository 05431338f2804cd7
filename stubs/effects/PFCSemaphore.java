// Stands in for the semaphore of the maker's Perfectly Clear engine (native, Athentech): limits how
// many images the Perfectly Clear filters (stubs/de/brilaro/athentech/perfectlyclear) correct at once.
package effects;

import java.util.concurrent.Semaphore;

public final class PFCSemaphore {

	private static Semaphore sSemaphore = new Semaphore(1);
	private static int sPermits = 1;

	private PFCSemaphore() {
	}

	/**
	 * How many corrections may run at once (at least one).
	 */
	public static synchronized void setPermits(int permits) {
		permits = Math.max(1, permits);
		if (permits > sPermits) {
			sSemaphore.release(permits - sPermits);
		} else if (permits < sPermits) {
			sSemaphore.acquireUninterruptibly(sPermits - permits);
		}
		sPermits = permits;
	}

	public static void acquire() throws InterruptedException {
		sSemaphore.acquire();
	}

	public static void release() {
		sSemaphore.release();
	}
}
