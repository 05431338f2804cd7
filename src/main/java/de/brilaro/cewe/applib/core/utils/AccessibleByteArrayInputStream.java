package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.io.UtilIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An in-memory stream whose bytes can be taken as a whole, e.g. to put them into a cache while
 * the stream is handed on.
 */
public class AccessibleByteArrayInputStream extends ByteArrayInputStream {

    /**
     * Holds the written bytes of the given stream.
     */
    public AccessibleByteArrayInputStream(ByteArrayOutputStream out) {
        super(out.toByteArray());
    }

    /**
     * Reads the given stream to its end and closes it; another AccessibleByteArrayInputStream is
     * taken over without copying.
     */
    public AccessibleByteArrayInputStream(InputStream in) throws IOException {
        super(readAll(in));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            if (in instanceof AccessibleByteArrayInputStream) {
                return ((AccessibleByteArrayInputStream) in).getByteArray();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            UtilIO.transfer(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * @return all bytes of the stream, whatever has been read of it; not a copy
     */
    public byte[] getByteArray() {
        return buf;
    }
}
