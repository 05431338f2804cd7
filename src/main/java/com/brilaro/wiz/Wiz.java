package com.brilaro.wiz;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.concurrent.Progress;

/**
 * A repository in a folder: one folder per branch below "branches" holding the branch's entries,
 * and the tags as empty files below "tags". Every opened instance is registered by its folder, so
 * forceClose can end them all before the folder is deleted.
 */
public final class Wiz implements Closeable {

	static final String DIR_BRANCHES = "branches";
	static final String DIR_TAGS = "tags";

	private static final Map<File, List<Wiz>> sOpen = new HashMap<>();

	private final File mFolder;
	private final Options mOptions;
	private volatile boolean mClosed;

	private Wiz(Options options, File folder) {
		mOptions = options;
		mFolder = folder;
	}

	/**
	 * Opens the repository in the folder, creating the folder if needed.
	 */
	public static Wiz createOrOpen(Options options, File folder) throws IOException {
		File branches = new File(folder, DIR_BRANCHES);
		if (!branches.isDirectory() && !branches.mkdirs()) {
			throw new IOException("cannot create repository " + folder);
		}
		Wiz wiz = new Wiz(options, folder);
		synchronized (sOpen) {
			List<Wiz> l = sOpen.get(key(folder));
			if (l == null) {
				l = new ArrayList<>();
				sOpen.put(key(folder), l);
			}
			l.add(wiz);
		}
		return wiz;
	}

	/**
	 * Closes every instance opened on the folder.
	 */
	public static void forceClose(File folder) throws IOException {
		List<Wiz> open;
		synchronized (sOpen) {
			open = sOpen.remove(key(folder));
		}
		if (open != null) {
			for (Wiz w : open) {
				w.mClosed = true;
			}
		}
	}

	private static File key(File folder) {
		return folder.getAbsoluteFile();
	}

	public File getFolder() {
		return mFolder;
	}

	public Options getOptions() {
		return mOptions;
	}

	public boolean isClosed() {
		return mClosed;
	}

	/**
	 * The folder holding the branch's entries (created if missing).
	 */
	public File getBranch(String branch) throws IOException {
		checkOpen();
		File f = new File(new File(mFolder, DIR_BRANCHES), branch);
		if (!f.isDirectory() && !f.mkdirs()) {
			throw new IOException("cannot create branch " + f);
		}
		return f;
	}

	public List<String> getTags() throws IOException {
		checkOpen();
		String[] names = new File(mFolder, DIR_TAGS).list();
		List<String> tags = new ArrayList<>();
		if (names != null) {
			Collections.addAll(tags, names);
			Collections.sort(tags);
		}
		return tags;
	}

	public void addTag(String tag) throws IOException {
		checkOpen();
		File dir = new File(mFolder, DIR_TAGS);
		if (!dir.isDirectory() && !dir.mkdirs() || !new File(dir, tag).exists() && !new File(dir, tag).createNewFile()) {
			throw new IOException("cannot tag " + mFolder + " with " + tag);
		}
	}

	public void removeTag(String tag) throws IOException {
		checkOpen();
		File f = new File(new File(mFolder, DIR_TAGS), tag);
		if (f.exists() && !f.delete()) {
			throw new IOException("cannot remove tag " + tag + " of " + mFolder);
		}
	}

	/**
	 * The pack files of all branches: each stored entry is a file of its own.
	 */
	public List<File> getPackFiles() throws IOException {
		checkOpen();
		List<File> packs = new ArrayList<>();
		List<File> emptyFolders = new ArrayList<>();
		collect(new File(mFolder, DIR_BRANCHES), packs, emptyFolders);
		return packs;
	}

	public Fragmentation getFragmentation() throws IOException {
		checkOpen();
		List<File> packs = new ArrayList<>();
		List<File> emptyFolders = new ArrayList<>();
		collect(new File(mFolder, DIR_BRANCHES), packs, emptyFolders);
		return new Fragmentation(packs.size(), emptyFolders.size());
	}

	/**
	 * Compacts the repository: removes the folders that removed entries left empty below the
	 * branches (the branch folders themselves stay). Publishes its progress from 0 to 1; stops
	 * when the progress is interrupted.
	 */
	public void truncpack(Progress<Float> progress) throws IOException {
		checkOpen();
		List<File> packs = new ArrayList<>();
		List<File> emptyFolders = new ArrayList<>();
		File branches = new File(mFolder, DIR_BRANCHES);
		collect(branches, packs, emptyFolders);
		progress.publishProgress(0f);
		for (int i = 0; i < emptyFolders.size(); i++) {
			if (progress.isInterrupted()) {
				return;
			}
			File f = emptyFolders.get(i);
			// deepest first, so a parent emptied by its children goes as well
			while (!f.equals(branches) && !f.getParentFile().equals(branches) && f.delete()) {
				f = f.getParentFile();
			}
			progress.publishProgress((i + 1f) / emptyFolders.size());
		}
		progress.publishProgress(1f);
	}

	private static void collect(File dir, List<File> packs, List<File> emptyFolders) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		if (files.length == 0 && !dir.getParentFile().getName().equals(DIR_BRANCHES) && !dir.getName().equals(DIR_BRANCHES)) {
			emptyFolders.add(dir);
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, packs, emptyFolders);
			} else {
				packs.add(f);
			}
		}
	}

	private void checkOpen() throws IOException {
		if (mClosed) {
			throw new IOException("repository is closed: " + mFolder);
		}
	}

	@Override
	public void close() throws IOException {
		mClosed = true;
		synchronized (sOpen) {
			List<Wiz> l = sOpen.get(key(mFolder));
			if (l != null) {
				l.remove(this);
				if (l.isEmpty()) {
					sOpen.remove(key(mFolder));
				}
			}
		}
	}
}
