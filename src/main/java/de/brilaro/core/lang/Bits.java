/*
 * Turns an int into 4 bytes and a long into 8 bytes, most significant byte first: 0x01020304 gives
 * {1, 2, 3, 4}.
 */
package de.brilaro.core.lang;

/**
 * Big endian byte forms of primitive values.
 */
final class Bits {
    private Bits() {
    }

    static byte[] getBytes(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    static byte[] getBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }
}
