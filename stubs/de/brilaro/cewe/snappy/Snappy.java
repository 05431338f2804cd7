// Stands in for the maker's native Snappy codec (JNI): hands on to org.iq80.snappy, which reads and
// writes the same raw Snappy format.
package de.brilaro.cewe.snappy;

public final class Snappy {

	private Snappy() {
	}

	/**
	 * Uncompresses input[inOffset, inOffset+len) into output from outOffset; answers the bytes written.
	 */
	public static int decode1(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws Exception {
		return org.iq80.snappy.Snappy.uncompress(input, inOffset, len, output, outOffset);
	}

	public static byte[] decode2(byte[] input, int offset, int len) throws Exception {
		return org.iq80.snappy.Snappy.uncompress(input, offset, len);
	}

	/**
	 * Compresses uncompressed[inOffset, inOffset+len) into compressed from outOffset; answers the bytes written.
	 */
	public static int encode1(byte[] uncompressed, int inOffset, int len, byte[] compressed, int outOffset) throws Exception {
		return org.iq80.snappy.Snappy.compress(uncompressed, inOffset, len, compressed, outOffset);
	}
}
