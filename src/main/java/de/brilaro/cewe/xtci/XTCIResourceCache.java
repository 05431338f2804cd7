package de.brilaro.cewe.xtci;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Answers of XTCI that seldom change (e.g. URLs), kept in a file so they outlive the app.
 */
public class XTCIResourceCache {

	private final File mFile;
	private final Properties mValues = new Properties();

	public XTCIResourceCache(File file) {
		mFile = file;
		if (file.isFile()) {
			try (FileInputStream in = new FileInputStream(file)) {
				mValues.load(in);
			} catch (IOException e) {
				org.slf4j.LoggerFactory.getLogger(XTCIResourceCache.class).warn("dropping unreadable cache {}", file, e);
				mValues.clear();
			}
		}
	}

	public synchronized String get(String key) {
		return mValues.getProperty(key);
	}

	public synchronized void put(String key, String value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.setProperty(key, value);
		}
	}

	/**
	 * Forgets every answer.
	 */
	public synchronized void resetCache() {
		mValues.clear();
	}

	/**
	 * Writes the answers to the file.
	 */
	public synchronized void commit() throws IOException {
		File dir = mFile.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		try (FileOutputStream out = new FileOutputStream(mFile)) {
			mValues.store(out, null);
		}
	}
}
