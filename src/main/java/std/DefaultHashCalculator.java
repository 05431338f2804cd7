/*
 * Feeds strings, numbers, byte arrays and Hashable objects into one MessageDigest and reads the
 * result out as lowercase hex or raw bytes. Null strings, arrays and hashables are skipped instead
 * of hashed. Both getHash and getHashBytes call digest(), which resets the MessageDigest, so only
 * one of them gives the hash of the input fed so far.
 */
package std;

import java.security.MessageDigest;

/**
 * assumes strings to be utf8
 */
final class DefaultHashCalculator implements HashCalculator {

    private final MessageDigest digest;

    public DefaultHashCalculator(final HashAlgorithm algorithm) {
        this.digest = algorithm.getInstance();
    }

    @Override
    public void update(final String string) {
        if (string != null)
            digest.update(Strings.asBytesUTFCustom(string));
    }


    @Override
    public void update(long number) {
        digest.update(Lang.getBytes(number));
    }

    @Override
    public void update(int number) {
        digest.update(Lang.getBytes(number));
    }


    public void reset() {
        this.digest.reset();
    }

    @Override
    public void update(final byte[] bytes) {
        if (bytes != null) this.digest.update(bytes);
    }

    @Override
    public void update(final byte[] bytes, int offset, int len) {
        if (bytes != null) this.digest.update(bytes, offset, len);
    }

    public String getHash() {
        final byte[] bytes = this.digest.digest();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String hex;
            // Masking with 0xff maps the signed byte to 0..255, and one-digit results get a
            // leading zero, so byte 0x0a becomes "0a" and every byte yields exactly two hex
            // characters.
            final String convert = Integer.toHexString(bytes[i] & 0xff);
            if ((hex = convert).length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    @Override
    public byte[] getHashBytes() {
        return digest.digest();
    }

    @Override
    public void update(final Hashable hashable) {
        if (hashable != null)
            hashable.hash(this);
    }

}
