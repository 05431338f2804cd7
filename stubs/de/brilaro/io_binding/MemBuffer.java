// Stands in for the maker's native I/O binding (a memory buffer on the native heap): a growable
// byte array on the JVM with a read/write position.
package de.brilaro.io_binding;

import java.util.Arrays;

public class MemBuffer {
	private byte[] mData = new byte[4096];
	private int mSize;
	private int mPos;

	/**
	 * Writes the first n bytes of buf at the position and returns the count written.
	 */
	public synchronized int write(byte[] buf, int n) {
		if (mPos + n > mData.length) {
			mData = Arrays.copyOf(mData, Math.max(mData.length * 2, mPos + n));
		}
		System.arraycopy(buf, 0, mData, mPos, n);
		mPos += n;
		mSize = Math.max(mSize, mPos);
		return n;
	}

	public synchronized void seek(long pos) {
		mPos = (int) Math.max(0, Math.min(pos, mSize));
	}

	// the bytes from the position to the end
	synchronized byte[] remaining() {
		return Arrays.copyOfRange(mData, mPos, mSize);
	}
}
