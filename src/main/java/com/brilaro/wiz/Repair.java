package com.brilaro.wiz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
					Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					LoggerFactory.getLogger(Repair.class).warn("left out the unreadable entry {}", f, e);
				}
			}
		}
	}
}
