package std;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Accumulates values into a message digest.
 */
public interface HashCalculator {
	enum HashAlgorithm {
		MD5("MD5"),
		SHA1("SHA-1"),
		SHA256("SHA-256");

		private final String mName;

		HashAlgorithm(String name) {
			mName = name;
		}

		public MessageDigest getInstance() {
			try {
				return MessageDigest.getInstance(mName);
			} catch (NoSuchAlgorithmException e) {
				throw new Panic(e);
			}
		}
	}

	/**
	 * @return a new calculator using the given algorithm
	 */
	static HashCalculator create(HashAlgorithm algorithm) {
		return new DefaultHashCalculator(algorithm);
	}

	void update(String string);

	void update(long number);

	void update(int number);

	void update(byte[] bytes);

	void update(byte[] bytes, int offset, int len);

	void update(Hashable hashable);

	void reset();

	/**
	 * @return the lower case hex digest; resets the calculator
	 */
	String getHash();

	byte[] getHashBytes();
}
