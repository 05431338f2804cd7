/*
 * Converts a repository folder to and from a single zip file whose first entry is the marker.
 * Packing walks the folder recursively, writing each subfolder's directory entry before its
 * contents. Unpacking checks the marker, extracts every later entry under the target folder, then
 * opens and closes the repository there. asArchiveInPlace closes the repository, packs it next to
 * its folder and deletes the folder.
 */
package com.brilaro.wiz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A repository packed into one file (a zip whose first entry is the {@link #MARKER}) and back.
 */
public final class Archive {

	/**
	 * The first entry of every archive.
	 */
	public static final String MARKER = "awiz";

	public enum ConvertOption {
		/** the source is consumed by the conversion */
		MoveOrCopy,
		/** the source stays as it is */
		Copy
	}

	private Archive() {
	}

	/**
	 * Packs the repository's folder into the file.
	 */
	public static void asArchive(Wiz wiz, File dst) throws IOException {
		pack(wiz.getFolder(), dst);
	}

	/**
	 * Unpacks the archive into the folder (a repository then).
	 */
	public static void asWiz(Options options, File archive, File dst, ConvertOption option) throws IOException {
		if (!dst.isDirectory() && !dst.mkdirs()) {
			throw new IOException("cannot create " + dst);
		}
		// The trailing separator makes the prefix check match only paths inside dst, not a sibling
		// folder whose name starts with the same text.
		String root = dst.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
			ZipEntry e = in.getNextEntry();
			if (e == null || !e.getName().equals(MARKER)) {
				throw new IOException("not an archive: " + archive);
			}
			while ((e = in.getNextEntry()) != null) {
				File f = new File(dst, e.getName());
				// Canonical paths resolve ".." and links, so an entry name that would land outside
				// the target folder stops the unpacking with an exception.
				if (!f.getCanonicalPath().startsWith(root)) {
					throw new IOException("entry outside of the archive: " + e.getName());
				}
				if (e.isDirectory()) {
					if (!f.isDirectory() && !f.mkdirs()) {
						throw new IOException("cannot create " + f);
					}
					continue;
				}
				File parent = f.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("cannot create " + parent);
				}
				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
					copy(in, out);
				}
			}
		}
		// The folder is opened as a repository and closed before the source is deleted, so an
		// error here leaves the archive in place.
		Wiz.createOrOpen(options, dst).close();
		if (option == ConvertOption.MoveOrCopy && !archive.delete()) {
			throw new IOException("cannot remove " + archive);
		}
	}

	/**
	 * Packs the repository folder into a file next to it ("name.awiz") and removes the folder.
	 */
	public static File asArchiveInPlace(Options options, File dir) throws IOException {
		// The repository is closed before its files are read and deleted.
		Wiz.forceClose(dir);
		File dst = new File(dir.getParentFile(), dir.getName() + "." + MARKER);
		// The folder is deleted only after pack returns; a failure in pack throws and leaves the
		// folder.
		pack(dir, dst);
		delete(dir);
		return dst;
	}

	/**
	 * True if the file starts like an archive.
	 */
	public static boolean isArchive(File file) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
			ZipEntry e = in.getNextEntry();
			return e != null && e.getName().equals(MARKER);
		} catch (IOException e) {
			return false;
		}
	}

	private static void pack(File dir, File dst) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dst)))) {
			out.putNextEntry(new ZipEntry(MARKER));
			// The marker entry holds the single byte '1', but isArchive and asWiz check only its
			// name.
			out.write('1');
			out.closeEntry();
			add(out, dir, "");
		}
	}

	private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("cannot list " + dir);
		}
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				// A trailing "/" is what makes ZipEntry.isDirectory true for the entry when it is
				// unpacked.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				add(out, f, name + "/");
			} else {
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(f)) {
					copy(in, out);
				}
				out.closeEntry();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[64 * 1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * Children are deleted before their folder, because a non-empty folder cannot be removed; for
	 * a plain file, listFiles returns null and the file is deleted directly.
	 */
	private static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		if (f.exists() && !f.delete()) {
			throw new IOException("cannot delete " + f);
		}
	}
}
