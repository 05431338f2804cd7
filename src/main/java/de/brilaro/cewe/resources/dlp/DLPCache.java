package de.brilaro.cewe.resources.dlp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Keeps the portal's answers that DLPImpl caches: one file per key in a folder.
 */
public class DLPCache {

	private final File mDir;

	public DLPCache(File dir) {
		mDir = dir;
	}

	/**
	 * The entry stored under key; ResourceNotFound when there is none.
	 */
	public Result<String, DSErr> read(String key) {
		File f = new File(mDir, key);
		if (!f.isFile()) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, key));
		}
		try {
			return Result.ok(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * Replaces the entry under key; written beside it first, so a reader never sees half an entry.
	 */
	public Result<None, DSErr> write(String key, String value) {
		try {
			Files.createDirectories(mDir.toPath());
			File tmp = new File(mDir, key + ".tmp");
			Files.write(tmp.toPath(), value.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), new File(mDir, key).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return Result.none();
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}
}
