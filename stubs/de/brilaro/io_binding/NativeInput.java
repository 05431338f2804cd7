// Stands in for the maker's native I/O binding: an input the native decoders read from. Here it
// wraps a MemBuffer or an InputStream; the JVM stand-ins of the decoders read it through open().
package de.brilaro.io_binding;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public class NativeInput implements AutoCloseable {
	private static final AtomicLong sNextHandle = new AtomicLong(1);

	private final MemBuffer mBuffer;
	private final InputStreamDelegate mDelegate;
	private long mSharedPtr = sNextHandle.getAndIncrement();

	public NativeInput(MemBuffer buffer) {
		mBuffer = buffer;
		mDelegate = null;
	}

	public NativeInput(InputStreamDelegate delegate) {
		mBuffer = null;
		mDelegate = delegate;
	}

	public NativeInput(InputStream in, boolean closeOnRelease) {
		this(new InputStreamDelegate(in, closeOnRelease));
	}

	// the stream is closed with this input
	public NativeInput(InputStream in) {
		this(in, true);
	}

	/**
	 * The handle of the native side; 0 once released.
	 */
	public synchronized long getSharedPtr() {
		return mSharedPtr;
	}

	/**
	 * The data from the current position; a stream can be read once.
	 */
	public synchronized InputStream open() {
		if (mSharedPtr == 0) {
			throw new IllegalStateException("released");
		}
		return mBuffer != null ? new ByteArrayInputStream(mBuffer.remaining()) : mDelegate.mIn;
	}

	public synchronized void release() {
		if (mSharedPtr != 0 && mDelegate != null) {
			mDelegate.release();
		}
		mSharedPtr = 0;
	}

	@Override
	public void close() {
		release();
	}
}
