/*
 * Checks a repository folder in passes and counts the errors. It first requires a branches
 * directory, then reads every file under each branch directory, then has Verifier hash each .pack
 * file in the packs directory. Last, it opens the repository to report each branch head and the
 * fragmentation. Findings go to the print-out, which discards everything until setPrintOut
 * replaces it; check returns true only when no error was counted.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.root.Commit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Checks a repository folder: that it is a repository, that every entry of its branches can be
 * read and that its packs are intact; tells the heads and the fragmentation. Reports through the
 * print-out; check() tells whether all was well.
 */
public class WizCheck {

	private final Options mOptions;
	private final File mFolder;
	private Verifier.PrintOut mOut = new Verifier.PrintOut() {
		@Override
		public void verbose(Object message, Object... args) {
		}

		@Override
		public void warn(Object message, Object... args) {
		}

		@Override
		public void err(Object message, Object... args) {
		}
	};

	public WizCheck(Options options, File folder) {
		mOptions = options;
		mFolder = folder;
	}

	public void setPrintOut(Verifier.PrintOut out) {
		mOut = out;
	}

	public boolean check() {
		File branches = new File(mFolder, "branches");
		if (!branches.isDirectory()) {
			mOut.err("{} is no repository: it has no branches", mFolder);
			return false;
		}
		int errors = 0;
		// Only subdirectories count as branches. listFiles yields null on an I/O error, and then
		// both the entry check and the head report are skipped for all branches.
		File[] names = branches.listFiles(File::isDirectory);
		if (names != null) {
			for (File branch : names) {
				errors += checkEntries(branch, branch.getName() + ":");
			}
		}
		// A missing packs directory gives null, so no packs are verified; this is not counted as
		// an error.
		File[] packs = new File(mFolder, "packs").listFiles((d, n) -> n.endsWith(".pack"));
		Verifier verifier = new Verifier(mOut);
		if (packs != null) {
			for (File pack : packs) {
				errors += verifier.verifyPack(pack);
			}
		}
		// The repository is opened after the file checks, so those run even if opening fails. An
		// IOException or UncheckedIOException counts as one error.
		try (Wiz wiz = Wiz.createOrOpen(mOptions, mFolder)) {
			if (names != null) {
				for (File branch : names) {
					Commit head = wiz.getHead(branch.getName());
					mOut.verbose("branch {}: head {}", branch.getName(), head == null ? "none" : head.getHash());
				}
			}
			mOut.verbose("{} packs: {}", wiz.getPackFiles().size(), wiz.getFragmentation());
			// A fragmentation recommendation is only a warning and adds no error.
			if (wiz.getFragmentation().isDefragmentationRecommended()) {
				mOut.warn("{} is fragmented, compacting is recommended", mFolder);
			}
		} catch (IOException | java.io.UncheckedIOException e) {
			mOut.err("{} cannot be opened: {}", mFolder, e);
			errors++;
		}
		if (errors == 0) {
			mOut.verbose("{} is ok", mFolder);
		} else {
			mOut.err("{}: {} errors", mFolder, errors);
		}
		return errors == 0;
	}

	/**
	 * Returns the number of unreadable files under dir, plus one for each directory that cannot be
	 * listed. Each file is read to its end; an empty file gets a warning but is not counted. Names
	 * are built from the prefix: main: then a then b gives main:/a/b.
	 */
	private int checkEntries(File dir, String prefix) {
		int errors = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			mOut.err("{} cannot be listed", prefix);
			return 1;
		}
		byte[] buf = new byte[64 * 1024];
		for (File f : files) {
			String name = prefix + "/" + f.getName();
			if (f.isDirectory()) {
				errors += checkEntries(f, name);
				continue;
			}
			try (InputStream in = new FileInputStream(f)) {
				long size = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					size += n;
				}
				if (size == 0) {
					mOut.warn("{} is empty", name);
				} else {
					mOut.verbose("{}: {} bytes", name, size);
				}
			} catch (IOException e) {
				mOut.err("{} cannot be read: {}", name, e);
				errors++;
			}
		}
		return errors;
	}
}
