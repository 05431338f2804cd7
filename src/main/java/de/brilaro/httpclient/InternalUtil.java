package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class InternalUtil {
    private InternalUtil() {
    }

    /**
     * Copies the stream to its end; neither stream is closed.
     */
    static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        long total = 0;
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
