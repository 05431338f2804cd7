// Stands in for the maker's native text and vector engine (bellerophon): the data of one font file,
// read from the stream at once, under the id it is known by.
package de.brilaro.bellerophonjni.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawFont {
	private final byte[] mData;
	private final String mId;

	public RawFont(InputStream in, String id) {
		try (InputStream is = in) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = is.read(buf)) >= 0) {
				bos.write(buf, 0, n);
			}
			mData = bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mId = id;
	}

	public byte[] getData() {
		return mData;
	}
}
