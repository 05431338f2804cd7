package de.brilaro.cewe.xtci;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The XTCI server a client talks to: its URL and whether it is the live, test, development or
 * TXTCI system.
 */
public class XTCIServerData {

	public enum Mode {
		LIVE,
		TEST,
		DEV,
		TXTCI
	}

	/**
	 * The test system's URL.
	 */
	public static final String TEST_URL = "https://xtci-test.example/xtci";

	/**
	 * The system property that points the test system elsewhere (e.g. at a local replacement).
	 */
	public static final String TEST_URL_PROPERTY = "de.brilaro.cewe.xtci.testUrl";

	private final URL mUrl;
	private final Mode mMode;

	public XTCIServerData(URL url, Mode mode) {
		mUrl = url;
		mMode = mode;
	}

	/**
	 * The test system, at {@link #TEST_URL} unless {@link #TEST_URL_PROPERTY} names another URL.
	 */
	public static XTCIServerData createTest() {
		try {
			return new XTCIServerData(new URL(System.getProperty(TEST_URL_PROPERTY, TEST_URL)), Mode.TEST);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getUrl() {
		return mUrl;
	}

	public Mode getMode() {
		return mMode;
	}

	public boolean isLive() {
		return mMode == Mode.LIVE;
	}

	public boolean isTest() {
		return mMode == Mode.TEST;
	}

	public boolean isDev() {
		return mMode == Mode.DEV;
	}

	public boolean isTXTCI() {
		return mMode == Mode.TXTCI;
	}

	@Override
	public String toString() {
		return mMode + " " + mUrl;
	}
}
