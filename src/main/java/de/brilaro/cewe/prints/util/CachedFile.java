package de.brilaro.cewe.prints.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file produced once per descriptor (everything its content depends on) and kept in the cache
 * folder, so the same production is copied instead of being made again.
 */
public class CachedFile {

	public interface Producer {
		void produce() throws IOException;
	}

	private static final File CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "print-cache");

	private final File mFile;

	public CachedFile(String descriptor) {
		mFile = new File(CACHE_DIR, sha1(descriptor));
	}

	public boolean exists() {
		return mFile.isFile();
	}

	/**
	 * Puts the file into dest: a copy of the cached one, else the producer writes dest, which is
	 * then kept in the cache.
	 */
	public synchronized void ensure(File dest, Producer producer) throws IOException {
		if (exists()) {
			Files.copy(mFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		producer.produce();
		if (!CACHE_DIR.isDirectory() && !CACHE_DIR.mkdirs()) {
			return;
		}
		File tmp = new File(CACHE_DIR, mFile.getName() + ".tmp");
		Files.copy(dest.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
