/*
 * Static helpers for UTF-8 text: encoding a string to bytes, and reading a whole stream into a
 * string with failures returned as a Result.
 */
package std;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import io.IOErr;

public final class Strings {
	private Strings() {
	}

	public static byte[] asBytesUTFCustom(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads the stream to its end as UTF-8. The stream is not closed.
	 */
	public static Result<String, IOErr> readUTF(InputStream in) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
			return Result.ok(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Bytes read before the failure are discarded, and the error is returned in the Result
			// rather than thrown.
			return Result.err(IOErr.auto(e));
		}
	}
}
