package de.brilaro.cewe.applib.core.utils;

/**
 * Stands in for the app's own cipher of hidden values (AdjustTimestampGenerator): hidden values
 * are not decoded here, so encrypting and decrypting refuse. With the app's token resource empty
 * nothing asks for it.
 */
public class SimpleCrypt {

	/**
	 * A key made from bytes.
	 */
	public static final class Key {
		private final byte[] mBytes;

		Key(byte[] bytes) {
			mBytes = bytes.clone();
		}
	}

	public static Key makeKey(byte[] key) {
		return new Key(key);
	}

	/**
	 * @throws UnsupportedOperationException always: hidden values are not decoded
	 */
	public static byte[] decryptString64(Key key, String data) {
		throw new UnsupportedOperationException("hidden values are not decoded");
	}

	/**
	 * @throws UnsupportedOperationException always: hidden values are not encoded
	 */
	public static String encryptString64(Key key, byte[] data) {
		throw new UnsupportedOperationException("hidden values are not encoded");
	}
}
