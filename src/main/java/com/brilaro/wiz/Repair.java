package com.brilaro.wiz;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.slf4j.LoggerFactory;

/**
 * Rebuilds a damaged repository into another folder: every entry of its branches that can still
 * be read, and its tags, go into a new repository; unreadable entries are left out (and logged).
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
					copy(branch, target.getBranch(branch.getName()));
				}
			}
			String[] tags = new File(mSource, Wiz.DIR_TAGS).list();
			if (tags != null) {
				for (String tag : tags) {
					target.addTag(tag);
				}
			}
		}
	}

	/** reads the entry as the branch's data source does: a compressed one must unpack */
	private static void readable(File f) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			in.mark(2);
			if (in.read() == 0x1f && in.read() == 0x8b) {
				in.reset();
				new GZIPInputStream(in).transferTo(OutputStream.nullOutputStream());
			}
		}
	}

	private static void copy(File from, File to) throws IOException {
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
				copy(f, dst);
			} else {
				try {
					readable(f);
					Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					LoggerFactory.getLogger(Repair.class).warn("left out the unreadable entry {}", f, e);
				}
			}
		}
	}
}
