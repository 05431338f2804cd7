// Stands in for the maker's native I/O binding: an output the native encoders write to, here a
// Java OutputStream.
package de.brilaro.io_binding;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class NativeOutput implements AutoCloseable {
	private static final AtomicLong sNextHandle = new AtomicLong(1);

	private final OutputStream mOut;
	private final boolean mCloseOnRelease;
	private long mSharedPtr = sNextHandle.getAndIncrement();

	public NativeOutput(OutputStream out, boolean closeOnRelease) {
		mOut = out;
		mCloseOnRelease = closeOnRelease;
	}

	public synchronized long getSharedPtr() {
		return mSharedPtr;
	}

	public OutputStream stream() {
		return mOut;
	}

	public synchronized void release() {
		if (mSharedPtr != 0 && mCloseOnRelease) {
			try {
				mOut.close();
			} catch (IOException ignored) {
			}
		}
		mSharedPtr = 0;
	}

	@Override
	public void close() {
		release();
	}
}
