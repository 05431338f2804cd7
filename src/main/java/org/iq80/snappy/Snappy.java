package org.iq80.snappy;

/**
 * Thin static facade: each method below delegates straight to SnappyDecompressor or
 * SnappyCompressor.
 */
public final class Snappy {
    static {
        // This should be the max length needed to read the stream identifier of all known formats
        int magicHeaderSize = SnappyOutputStream.STREAM_HEADER.length;
        int framedMagicHeaderSize = SnappyFramed.HEADER_BYTES.length;

        int maxHeaderSize = Math.max(magicHeaderSize, framedMagicHeaderSize);
    }

    /**
     * Uncompress the content in the given range of the input array.
     *
     * @param input input containing the content to be uncompressed
     * @return byte[] containing the uncompressed content
     */
    public static byte[] uncompress(byte[] input, int offset, int length)
            throws CorruptionException {

        // Returns a newly sized array for the given input range, so the caller never has to know
        // the uncompressed size beforehand.
        return SnappyDecompressor.uncompress(input, offset, length);
    }

    /**
     * Uncompress the content in the given range of the input array into the output array.
     *
     * @param input input containing the content to be uncompressed
     */
    public static int uncompress(byte[] input, int offset, int length, byte[] output, int sp)
            throws CorruptionException {

        // Writes into output starting at sp, and the returned int comes from SnappyDecompressor
        // unchanged.
        return SnappyDecompressor.uncompress(input, offset, length, output, sp);
    }

    /**
     * returns the maximum length of the compressed data with the specified length of input. The
     * compressed data will be <= than what this returns.
     *
     * @param length uncompressed length
     * @return maximum length of the possible compressed length
     */
    public static int maxCompressedLength(int length) {
        // Use this bound to allocate the buffer handed to compress.
        return SnappyCompressor.maxCompressedLength(length);
    }

    /**
     * Compress the input data into the output array. It is <b>REQUIRED</b> that the output argument
     * be properly allocated to be large enough to handle the input, see {@link #maxCompressedLength(int)}.
     *
     * @param uncompressed input to be compressed
     * @param uOff         offset into the input
     * @param uLen         length of the input bytes
     * @param compressed   output compressed array
     * @param cOff         offset of output array
     */
    public static int compress(byte[] uncompressed, int uOff, int uLen, byte[] compressed, int cOff) {
        // Nothing here checks the size of compressed, so from cOff it must hold
        // maxCompressedLength(uLen) bytes.
        return SnappyCompressor.compress(uncompressed, uOff, uLen, compressed, cOff);
    }

}
