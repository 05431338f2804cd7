package com.brilaro.wiz;

/**
 * Buffers for a repository's reads and writes.
 */
public final class ArrayPoolFactory {

	private ArrayPoolFactory() {
	}

	public interface ArrayPool {
		/**
		 * A buffer of at least the size.
		 */
		byte[] obtain(int size);

		/**
		 * Gives a buffer back for reuse.
		 */
		void release(byte[] buffer);
	}

	/**
	 * Keeps up to the given number of released buffers for reuse.
	 */
	public static ArrayPool pooled(final int maxBuffers) {
		return new ArrayPool() {
			private final java.util.ArrayDeque<byte[]> mFree = new java.util.ArrayDeque<>();

			@Override
			public synchronized byte[] obtain(int size) {
				for (java.util.Iterator<byte[]> it = mFree.iterator(); it.hasNext(); ) {
					byte[] b = it.next();
					if (b.length >= size) {
						it.remove();
						return b;
					}
				}
				return new byte[size];
			}

			@Override
			public synchronized void release(byte[] buffer) {
				if (mFree.size() < maxBuffers) {
					mFree.push(buffer);
				}
			}
		};
	}

	/**
	 * Allocates every buffer anew and keeps none.
	 */
	public static ArrayPool noPool() {
		return new ArrayPool() {
			@Override
			public byte[] obtain(int size) {
				return new byte[size];
			}

			@Override
			public void release(byte[] buffer) {
			}
		};
	}
}
