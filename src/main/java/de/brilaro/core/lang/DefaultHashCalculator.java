/*
 * Feeds values into a MessageDigest chosen by algorithm name and renders the result as lowercase
 * hex. Numbers go in as bytes from Bits.getBytes, floats and doubles by their raw bits, booleans
 * as one byte, 1 or 0, and strings through UtilText. Null values and null collection elements add
 * no bytes. The one MessageDigest is shared state across all update calls until getHash or reset.
 */
package de.brilaro.core.lang;

import de.brilaro.core.text.UtilText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public final class DefaultHashCalculator implements HashCalculator {

    private final byte[] _true = new byte[] {(byte) 1};
    private final byte[] _false = new byte[] {(byte) 0};
    private final MessageDigest digest;

    public DefaultHashCalculator(String algorithm) {
        try {
            // An unknown algorithm name fails construction with an unchecked wrapper.
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(String str) {
        if (str != null){
            digest.update(UtilText.asBytesUTFCustom(str));
        }
    }

    @Override
    public void update(long i) {
        digest.update(Bits.getBytes(i));
    }

    @Override
    public void update(int i) {
        digest.update(Bits.getBytes(i));
    }

    @Override
    public void update(float i) {
        // Raw bits keep 0.0 and -0.0, and NaNs with different bit patterns, hashing differently.
        update(Float.floatToRawIntBits(i));
    }

    @Override
    public void update(double i) {
        update(Double.doubleToRawLongBits(i));
    }

    @Override
    public void update(boolean i) {
        digest.update(i ? _true : _false);
    }

    public void reset() {
        digest.reset();
    }

    @Override
    public void update(Boolean b) {
        if (b != null) {
            update(b.booleanValue());
        }
    }

    @Override
    public void update(Float f) {
        if (f != null) {
            update(f.floatValue());
        }
    }

    @Override
    public String getHash() {
        // digest() finishes the hash and resets the MessageDigest, so the next updates start a new
        // hash.
        byte[] digest = this.digest.digest();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255, so byte -1 gives "ff", not
            // "ffffffff". Byte 10 gives "a", padded to "0a".
            String s = Integer.toHexString(digest[i] & 0xFF);

            // pad to two hex digits per byte
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void update(Hashable hashable) {
        if (hashable != null){
            hashable.hash(this);
        }
    }

    @Override
    public void update(Collection<? extends Hashable> list) {
        if (list != null) {
            for (Hashable h : list) {
                if (h != null) {
                    h.hash(this);
                }
            }
        }
    }
}
