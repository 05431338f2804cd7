package de.brilaro.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UtilIO {
    private UtilIO() {
    }

    /**
     * Copies the stream to its end into the output; neither is closed.
     *
     * @return the number of bytes copied
     */
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        long total = 0;
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
