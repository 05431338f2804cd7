package io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class Streams {
	private Streams() {
	}

	/**
	 * Copies everything from in to out; neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long transfer(InputStream in, OutputStream out) throws IOException {
		final byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Discards everything written to it.
	 */
	public static class NullOutputStream extends OutputStream {
		@Override
		public void write(int b) {
		}

		@Override
		public void write(byte[] b, int off, int len) {
		}
	}

	/**
	 * Hands every call on to the given stream; subclasses override what they observe.
	 */
	public static class DelegatedInputStream extends FilterInputStream {
		public DelegatedInputStream(InputStream delegate) {
			super(delegate);
		}
	}
}
