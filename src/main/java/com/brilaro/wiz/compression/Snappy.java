package com.brilaro.wiz.compression;

import java.io.IOException;

/**
 * The Snappy codec the repositories use, set once by the application (e.g. to a native one).
 */
public final class Snappy {

	/**
	 * A Snappy codec on byte ranges.
	 */
	public interface CompDecomp {

		int uncompress(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws IOException;

		byte[] uncompress(byte[] input, int offset, int len) throws IOException;

		int getMaxCompressedLength(int len);

		int compress(byte[] uncompressed, int inOffset, int len, byte[] compressed, int outOffset) throws IOException;
	}

	private static volatile CompDecomp sSnappy;

	private Snappy() {
	}

	public static void setSnappy(CompDecomp snappy) {
		sSnappy = snappy;
	}

	/**
	 * The codec set, null before the application set one.
	 */
	public static CompDecomp getSnappy() {
		return sSnappy;
	}
}
