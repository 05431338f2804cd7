package com.brilaro.wiz;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPInputStream;

import de.brilaro.core.json.JSONObject;

import org.slf4j.LoggerFactory;

/**
 * Rebuilds a damaged repository into another folder: every entry of its branches that can still
 * be read, and its tags with their saved states, go into a new repository; an unreadable entry is
 * taken from the newest saved state holding a readable copy, else left out (and logged).
 */
public final class Repair {

	public enum RepairMode {
		/** all branches with all their entries are rebuilt */
		FULL_HISTORY_REBUILD
	}

	private final File mSource;
	private final File mTarget;

	public Repair(File damaged, File target) {
		mSource = damaged;
		mTarget = target;
	}

	public void repair(Options options, RepairMode mode) throws IOException {
		File branches = new File(mSource, Wiz.DIR_BRANCHES);
		if (!branches.isDirectory()) {
			throw new IOException("no repository to repair: " + mSource);
		}
		try (Wiz target = Wiz.createOrOpen(options, mTarget)) {
			File[] names = branches.listFiles(File::isDirectory);
			if (names != null) {
				for (File branch : names) {
					copy(branch, target.getBranch(branch.getName()), "");
				}
			}
			for (String dir : new String[]{Wiz.DIR_TAGS, Wiz.DIR_OBJECTS}) {
				File to = new File(mTarget, dir);
				if (!to.isDirectory() && !to.mkdirs()) {
					throw new IOException("cannot create " + to);
				}
				copy(new File(mSource, dir), to, null);
			}
		}
	}

	/** reads the entry as the branch's data source does: a compressed one must unpack */
	private static <O extends OutputStream> O read(File f, O out) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			in.mark(2);
			boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
			in.reset();
			(gzip ? new GZIPInputStream(in) : in).transferTo(out);
			return out;
		}
	}

	/**
	 * The content of the branch entry (a path below the branch) in the newest saved state (tag) of
	 * the repository that holds a readable copy; null if none does.
	 */
	public static byte[] saved(File repository, String path) {
		List<String> tags = Wiz.tags(repository);
		for (int i = tags.size() - 1; i >= 0; i--) {
			try {
				JSONObject state = Wiz.readTag(repository, tags.get(i));
				JSONObject tree = state == null ? null : state.getJSONObject("tree");
				if (tree != null && tree.has(path)) {
					return read(new File(new File(repository, Wiz.DIR_OBJECTS), tree.getString(path)), new ByteArrayOutputStream()).toByteArray();
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(Repair.class).warn("cannot read the saved state {} of {}", tags.get(i), repository, e);
			}
		}
		return null;
	}

	/** path: the folder's path below the branch, null outside the branches */
	private void copy(File from, File to, String path) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			File dst = new File(to, f.getName());
			if (f.isDirectory()) {
				if (!dst.isDirectory() && !dst.mkdirs()) {
					throw new IOException("cannot create " + dst);
				}
				copy(f, dst, path == null ? null : path + f.getName() + "/");
			} else {
				try {
					read(f, OutputStream.nullOutputStream());
					Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					byte[] saved = path == null ? null : saved(mSource, path + f.getName());
					if (saved != null) {
						Files.write(dst.toPath(), saved);
					} else {
						LoggerFactory.getLogger(Repair.class).warn("left out the unreadable entry {}", f, e);
					}
				}
			}
		}
	}
}
