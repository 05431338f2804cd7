// Stands in for the maker's native I/O binding: hands a Java InputStream to the native readers,
// here to the JVM stand-ins that read through NativeInput.
package de.brilaro.io_binding;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamDelegate {
	final InputStream mIn;
	final boolean mCloseOnRelease;

	public InputStreamDelegate(InputStream in, boolean closeOnRelease) {
		mIn = in;
		mCloseOnRelease = closeOnRelease;
	}

	void release() {
		if (mCloseOnRelease) {
			try {
				mIn.close();
			} catch (IOException ignored) {
			}
		}
	}
}
