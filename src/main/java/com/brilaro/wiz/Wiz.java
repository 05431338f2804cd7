/*
 * Keeps a repository as plain folders: each branch entry is a file, a commit is the map of entry
 * paths to the SHA-1 of their content, tags save such maps with their blobs copied below objects,
 * and packs are zips of blobs named by hash for transfer. Push repacks when some head blob lies in
 * no known pack, uploads the packs the remote meta lacks, then writes the meta and the synced ref.
 * Pull compares the remote head, the local head and the synced ref (the merge base), downloads
 * only packs holding needed blobs into a temporary folder, then writes and deletes entries. A
 * static registry lists the open instances per folder, and most entry points reach checkOpen
 * directly or through listBranch or readTag. The synchronized methods serialize tagging, checkout,
 * repack, push and pull on one instance only.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizMeta;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Commit;

import de.brilaro.core.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import std.concurrent.Progress;

/**
 * A repository in a folder: one folder per branch below "branches" holding the branch's entries,
 * and the tags as files below "tags" (empty, or a tagged state whose blobs lie below "objects"). Every opened instance is registered by its folder, so
 * forceClose can end them all before the folder is deleted.
 * <p>
 * For the transfer to a remote repository the entries are put into packs (below "packs", zips of
 * blobs named by their SHA-1); "refs" keeps per branch the commit last synced with the remote,
 * the base of the next merge.
 */
public final class Wiz implements Closeable {

	/**
	 * Folder names below the repository folder; package-private so Repair can walk a damaged
	 * repository without opening it.
	 */
	static final String DIR_BRANCHES = "branches";
	static final String DIR_TAGS = "tags";
	static final String DIR_PACKS = "packs";
	static final String DIR_REFS = "refs";
	static final String DIR_OBJECTS = "objects";

	/**
	 * Every access is guarded by synchronizing on this map itself; one folder may have several
	 * open instances in its list.
	 */
	private static final Map<File, List<Wiz>> sOpen = new HashMap<>();

	private final File mFolder;
	private final Options mOptions;
	/**
	 * Volatile so that a forceClose on another thread is seen by checkOpen without taking a lock.
	 */
	private volatile boolean mClosed;

	private Wiz(Options options, File folder) {
		mOptions = options;
		mFolder = folder;
	}

	/**
	 * Opens the repository in the folder, creating the folder if needed.
	 */
	public static Wiz createOrOpen(Options options, File folder) throws IOException {
		// Only the branches folder is made here; tags, objects, packs and refs are created by the
		// methods that first write to them.
		File branches = new File(folder, DIR_BRANCHES);
		if (!branches.isDirectory() && !branches.mkdirs()) {
			throw new IOException("cannot create repository " + folder);
		}
		Wiz wiz = new Wiz(options, folder);
		// key(folder) lets a relative and an absolute path to the same folder share one list.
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
			// The whole list is taken out under the lock and flagged outside it; a later close of
			// such an instance finds no list and only sets its flag.
			open = sOpen.remove(key(folder));
		}
		if (open != null) {
			for (Wiz w : open) {
				w.mClosed = true;
			}
		}
	}

	/**
	 * An absolute, not canonical, path: two paths reaching the folder through a link or ".." count
	 * as different folders.
	 */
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
		// Created on first request, so asking for an unknown branch yields an empty branch rather
		// than an error.
		File f = new File(new File(mFolder, DIR_BRANCHES), branch);
		if (!f.isDirectory() && !f.mkdirs()) {
			throw new IOException("cannot create branch " + f);
		}
		return f;
	}

	public List<String> getTags() throws IOException {
		checkOpen();
		return tags(mFolder);
	}

	/** The tags of the repository in the folder, oldest first (a tag's name starts with its time). */
	static List<String> tags(File folder) {
		String[] names = new File(folder, DIR_TAGS).list();
		List<String> tags = new ArrayList<>();
		if (names != null) {
			Collections.addAll(tags, names);
			// Lexical order matches time order for tagHead's names because the time is zero-padded
			// to 13 digits, e.g. "0000000001000-…" sorts before "0000000020000-…".
			Collections.sort(tags);
		}
		return tags;
	}

	public void addTag(String tag) throws IOException {
		checkOpen();
		File dir = new File(mFolder, DIR_TAGS);
		// An existing tag file is left as it is, so adding a tag twice is no error and keeps any
		// state already saved in it.
		if (!dir.isDirectory() && !dir.mkdirs() || !new File(dir, tag).exists() && !new File(dir, tag).createNewFile()) {
			throw new IOException("cannot tag " + mFolder + " with " + tag);
		}
	}

	public void removeTag(String tag) throws IOException {
		checkOpen();
		File f = new File(new File(mFolder, DIR_TAGS), tag);
		// A tag that does not exist is no error.
		if (f.exists() && !f.delete()) {
			throw new IOException("cannot remove tag " + tag + " of " + mFolder);
		}
	}

	/**
	 * Tags the branch's current state with the message and time: the tag's file holds them with the
	 * state's tree (path -> blob hash), the blobs are kept below "objects". Returns the tag.
	 */
	public synchronized String tagHead(String branch, String message, long time) throws IOException {
		File objects = new File(mFolder, DIR_OBJECTS);
		if (!objects.isDirectory() && !objects.mkdirs()) {
			throw new IOException("cannot create " + objects);
		}
		JSONObject tree = new JSONObject();
		for (Map.Entry<String, File> e : listBranch(branch).entrySet()) {
			String h = hash(e.getValue());
			File blob = new File(objects, h);
			// Blobs are stored by content hash, so a content shared by several entries or tags is
			// copied once.
			if (!blob.exists()) {
				Files.copy(e.getValue().toPath(), blob.toPath());
			}
			tree.put(e.getKey(), h);
		}
		// Example: time 1234 gives "0000000001234-" followed by the first 8 hex digits of the
		// SHA-1 of the tree's JSON; the same tree at the same time yields the same name.
		String tag = String.format("%013d-%s", time, Commit.hex(Commit.sha1().digest(tree.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 8));
		addTag(tag);
		JSONObject jo = new JSONObject();
		jo.put("message", message);
		jo.put("time", time);
		jo.put("tree", tree);
		// Written after addTag made an empty file; if this write fails the tag stays empty and
		// readTag reports it as holding no state.
		Files.write(new File(new File(mFolder, DIR_TAGS), tag).toPath(), jo.toString().getBytes(StandardCharsets.UTF_8));
		return tag;
	}

	/**
	 * The message, time and tree of a tag made by tagHead; null for a tag without a state.
	 */
	public JSONObject readTag(String tag) throws IOException {
		checkOpen();
		return readTag(mFolder, tag);
	}

	/** readTag of the repository in the folder, open or not (a repair reads a damaged one). */
	static JSONObject readTag(File folder, String tag) throws IOException {
		byte[] data = Files.readAllBytes(new File(new File(folder, DIR_TAGS), tag).toPath());
		// An empty file is a tag made by addTag alone.
		return data.length == 0 ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
	}

	/**
	 * Turns the branch back to the state of the tag.
	 */
	public synchronized void checkout(String branch, String tag) throws IOException {
		JSONObject state = readTag(tag);
		if (state == null) {
			throw new IOException("tag " + tag + " holds no state");
		}
		JSONObject tree = state.getJSONObject("tree");
		// First pass removes entries the tag lacks; entries it has are overwritten below. Folders
		// emptied here remain and are what getFragmentation and truncpack find.
		for (Map.Entry<String, File> e : listBranch(branch).entrySet()) {
			if (!tree.has(e.getKey()) && !e.getValue().delete()) {
				throw new IOException("cannot delete " + e.getValue());
			}
		}
		File root = getBranch(branch);
		for (String path : tree.keySet()) {
			File to = new File(root, path);
			// Parent folders for nested paths such as "a/b.txt" are made before copying the blob.
			to.getParentFile().mkdirs();
			Files.copy(new File(new File(mFolder, DIR_OBJECTS), tree.getString(path)).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The local pack files; a pack that cannot be read throws UncheckedIOException.
	 */
	public List<WizPackFile> getPackFiles() {
		// Wraps the checked exception for callers that cannot declare IOException.
		try {
			return packFiles();
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private List<WizPackFile> packFiles() throws IOException {
		checkOpen();
		List<WizPackFile> packs = new ArrayList<>();
		// Only finished packs count; a ".tmp" left by an interrupted repack is not listed.
		File[] files = new File(mFolder, DIR_PACKS).listFiles((d, n) -> n.endsWith(".pack"));
		if (files != null) {
			for (File f : files) {
				packs.add(readPack(f));
			}
		}
		return packs;
	}

	public Fragmentation getFragmentation() throws IOException {
		checkOpen();
		List<File> packs = new ArrayList<>();
		List<File> emptyFolders = new ArrayList<>();
		// Here "packs" counts every entry file below all branches, matching Fragmentation's one
		// pack per stored entry.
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
			// File.delete fails on a folder that still holds anything, so the climb stops at the
			// first non-empty ancestor and never reaches the branches folder or a branch folder.
			// Example: with branches/master/a/b empty, b goes, then a if it is now empty, and
			// master stays.
			File f = emptyFolders.get(i);
			// deepest first, so a parent emptied by its children goes as well
			while (!f.equals(branches) && !f.getParentFile().equals(branches) && f.delete()) {
				f = f.getParentFile();
			}
			// With 4 empty folders the values are 0.25, 0.5, 0.75 and 1; an interruption returns
			// before 1 is published.
			progress.publishProgress((i + 1f) / emptyFolders.size());
		}
		progress.publishProgress(1f);
	}

	private static void collect(File dir, List<File> packs, List<File> emptyFolders) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Branch folders and the branches folder are never reported; a folder holding only empty
		// folders is not reported itself but is removed by truncpack's climb.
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

	/**
	 * The current state of the branch, null while it has no entries.
	 */
	public Commit getHead(String branch) throws IOException {
		// Every entry is hashed on each call, so the cost grows with the branch's size.
		Map<String, File> files = listBranch(branch);
		if (files.isEmpty()) {
			return null;
		}
		Map<String, String> tree = new TreeMap<>();
		for (Map.Entry<String, File> e : files.entrySet()) {
			tree.put(e.getKey(), hash(e.getValue()));
		}
		return new Commit(tree);
	}

	/**
	 * Puts the blobs of the heads of all branches into one new pack, leaving out those the kept
	 * packs hold; the local packs not kept are removed.
	 */
	public synchronized void repack(Repack repack) throws IOException {
		checkOpen();
		Set<String> kept = new HashSet<>();
		for (WizPackFile p : repack.getKeep()) {
			kept.addAll(p.getBlobs());
		}
		// Keyed by hash: identical content across branches is packed once, and the sorted keys
		// make the pack id depend only on the set of hashes.
		Map<String, File> blobs = new TreeMap<>();
		String[] branches = new File(mFolder, DIR_BRANCHES).list();
		if (branches != null) {
			for (String branch : branches) {
				for (File f : listBranch(branch).values()) {
					String h = hash(f);
					if (!kept.contains(h)) {
						blobs.put(h, f);
					}
				}
			}
		}
		File dir = new File(mFolder, DIR_PACKS);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		String newId = null;
		if (!blobs.isEmpty()) {
			// The id is the SHA-1 over the sorted hex hashes, so repacking an unchanged set gives
			// the same id.
			MessageDigest md = Commit.sha1();
			for (String h : blobs.keySet()) {
				md.update(h.getBytes(StandardCharsets.UTF_8));
			}
			newId = Commit.hex(md.digest());
			// Written under ".tmp" and renamed, so packFiles sees a pack only once it is complete.
			File tmp = new File(dir, newId + ".tmp");
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
				for (Map.Entry<String, File> e : blobs.entrySet()) {
					out.putNextEntry(new ZipEntry(e.getKey()));
					Files.copy(e.getValue().toPath(), out);
					out.closeEntry();
				}
			}
			File pack = new File(dir, newId + ".pack");
			if (!tmp.renameTo(pack)) {
				throw new IOException("cannot write " + pack);
			}
		}
		// The new pack and packs in the keep list stay, every other local pack is deleted; with no
		// new blobs newId is null and all non-kept local packs go.
		for (WizPackFile p : packFiles()) {
			if (!p.getId().equals(newId) && !repack.getKeep().contains(p)) {
				Files.deleteIfExists(new File(dir, p.getId() + ".pack").toPath());
			}
		}
	}

	/**
	 * The status of each local branch ("master" first) against the remote; none while the remote
	 * was just created and holds nothing yet.
	 */
	public List<RemoteStatus> getRemoteStatus(RemotePackRepository remote, boolean forceLock) throws PullException, LockException {
		// Only the master meta is read, and it serves the status of every branch.
		remote.checkLock(forceLock);
		byte[] data = remote.readMeta("master");
		List<RemoteStatus> statuses = new ArrayList<>();
		if (data == null) {
			return statuses;
		}
		WizMeta meta = WizMeta.fromBytes(data);
		try {
			List<String> branches = new ArrayList<>();
			String[] names = new File(mFolder, DIR_BRANCHES).list();
			if (names != null) {
				Collections.addAll(branches, names);
			}
			Collections.sort(branches);
			// Master is moved to the front; with no branches at all a single status for master is
			// still returned.
			if (branches.remove("master") || branches.isEmpty()) {
				branches.add(0, "master");
			}
			List<WizPackFile> local = packFiles();
			for (String branch : branches) {
				Commit head = getHead(branch);
				// The same for every branch: local packs the remote meta does not list.
				List<WizPackFile> toPush = new ArrayList<>(local);
				toPush.removeAll(meta.getPacks());
				List<WizPackFile> toPull = new ArrayList<>();
				// Pulling is needed only when the remote has a head for the branch that differs
				// from the local head; then the packs holding any blob of the remote head, minus
				// those present locally, are listed.
				if (meta.getHead(branch) != null && (head == null || !head.getHash().equals(meta.getHead(branch).getCommit()))) {
					toPull.addAll(packsHolding(meta, meta.getCommit(meta.getHead(branch).getCommit()).getTree().values()));
					toPull.removeAll(local);
				}
				statuses.add(new RemoteStatus(branch, head, local, meta, new ArrayList<>(meta.getPacks()), toPush, toPull));
			}
		} catch (IOException e) {
			throw new PullException("cannot read the local repository " + mFolder, e);
		}
		return statuses;
	}

	/**
	 * Makes the remote branch the local one: takes the remote's lock, uploads the packs it lacks
	 * (repacking first when the local blobs are in no pack yet), then points the remote head at the
	 * local head. Publishes the upload's progress from 0 to 1.
	 */
	public synchronized void push(String branch, RemotePackRepository remote, boolean forceLock, MergeStrategy strategy, Progress<Float> progress) throws PushException, LockException {
		// The lock is taken before anything else; the finally below releases it on every path,
		// including the empty-head exception.
		remote.lock(forceLock);
		try {
			Commit head = getHead(branch);
			if (head == null) {
				throw new PushException("nothing to push on branch " + branch + " of " + mFolder);
			}
			WizMeta meta;
			try {
				byte[] data = remote.readMeta(branch);
				// No meta yet: starts from an empty one, so every local pack is uploaded.
				meta = data == null ? new WizMeta() : WizMeta.fromBytes(data);
			} catch (PullException e) {
				throw new PushException("cannot read the remote meta", e);
			}
			Set<String> have = new HashSet<>();
			for (WizPackFile p : meta.getPacks()) {
				have.addAll(p.getBlobs());
			}
			for (WizPackFile p : packFiles()) {
				have.addAll(p.getBlobs());
			}
			// Repacks only when some head blob lies in neither a remote nor a local pack; the
			// remote packs are kept, so the new pack holds only blobs the remote lacks.
			if (!have.containsAll(head.getTree().values())) {
				repack(Repack.toSingleFile(meta.getPacks()));
			}
			List<WizPackFile> upload = new ArrayList<>(packFiles());
			upload.removeAll(meta.getPacks());
			long total = 0;
			for (WizPackFile p : upload) {
				total += p.getSize();
			}
			progress.publishProgress(0f);
			long done = 0;
			for (WizPackFile p : upload) {
				if (progress.isInterrupted()) {
					throw new PushException("push of " + mFolder + " interrupted");
				}
				final long before = done;
				// At least 1 avoids a division by zero when the sizes add up to 0. Example: packs
				// of 100 and 300 bytes, the second half sent: (100 + 0.5 * 300) / 400 = 0.625.
				final long all = Math.max(1, total);
				remote.uploadPack(p, new File(new File(mFolder, DIR_PACKS), p.getId() + ".pack"), new Progress<Float>() {
					@Override
					public void publishProgress(Float value) {
						progress.publishProgress((before + value * p.getSize()) / all);
					}

					@Override
					public boolean isInterrupted() {
						return progress.isInterrupted();
					}
				});
				done += p.getSize();
				// The meta is only changed locally here; it reaches the remote in one write after
				// every upload has returned, so an interruption leaves the remote meta as it was.
				meta.addPack(p);
			}
			meta.setHead(branch, head);
			remote.writeMeta(branch, meta.toBytes());
			// The pushed head becomes the base of the next pull's merge.
			writeSynced(branch, head);
			progress.publishProgress(1f);
		} catch (IOException e) {
			throw new PushException("cannot push " + mFolder, e);
		} finally {
			remote.unlock();
		}
	}

	/**
	 * Brings the remote head of the branch into the local branch (see the merge strategy) and
	 * remembers it as synced. Publishes the download's progress from 0 to 1.
	 */
	public synchronized void pull(String branch, RemotePackRepository remote, MergeStrategy strategy, boolean forceLock, Progress<Float> progress) throws PullException, LockException {
		// Pull only checks the lock and does not take it.
		remote.checkLock(forceLock);
		byte[] data = remote.readMeta(branch);
		// Nothing to pull leaves the local branch untouched.
		if (data == null || WizMeta.fromBytes(data).getHead(branch) == null) {
			return;
		}
		WizMeta meta = WizMeta.fromBytes(data);
		Commit theirs = meta.getCommit(meta.getHead(branch).getCommit());
		File tmp = null;
		try {
			Commit local = getHead(branch);
			Map<String, String> mine = local == null ? new HashMap<>() : local.getTree();
			Commit base = readSynced(branch);
			Map<String, String> write = new LinkedHashMap<>();
			List<String> delete = new ArrayList<>();
			for (Map.Entry<String, String> e : theirs.getTree().entrySet()) {
				// Example: base a=1, remote a=2, local a=3 gives a write of 2; base a=1, remote
				// a=1, local a=3 keeps 3. Without a base every remote entry that differs from the
				// local one is written.
				boolean changedRemotely = base == null || !e.getValue().equals(base.getTree().get(e.getKey()));
				if (changedRemotely && !e.getValue().equals(mine.get(e.getKey()))) {
					write.put(e.getKey(), e.getValue());
				}
			}
			for (String path : mine.keySet()) {
				// Only entries known to the base and gone remotely are deleted; with no base
				// nothing is deleted, and local-only entries stay.
				boolean deletedRemotely = !theirs.getTree().containsKey(path) && base != null && base.getTree().containsKey(path);
				if (deletedRemotely) {
					delete.add(path);
				}
			}
			progress.publishProgress(0f);
			List<WizPackFile> packs = packsHolding(meta, write.values());
			// Inside the repository folder, and deleted in the finally whatever the outcome.
			tmp = Files.createTempDirectory(mFolder.toPath(), "pull").toFile();
			Map<String, File> blobs = new HashMap<>();
			for (int i = 0; i < packs.size(); i++) {
				if (progress.isInterrupted()) {
					throw new PullException("pull of " + mFolder + " interrupted");
				}
				File pack = new File(tmp, packs.get(i).getId() + ".pack");
				remote.downloadPack(packs.get(i), pack);
				// Only the blobs to be written are extracted, each from the first pack that holds
				// it.
				unpack(pack, new HashSet<>(write.values()), tmp, blobs);
				progress.publishProgress((i + 1f) / packs.size());
			}
			File root = getBranch(branch);
			for (Map.Entry<String, String> e : write.entrySet()) {
				File src = blobs.get(e.getValue());
				if (src == null) {
					throw new PullException("the remote has no blob " + e.getValue() + " of " + e.getKey());
				}
				File dst = new File(root, e.getKey());
				// Rejects paths such as "../x" that resolve outside the branch; the appended
				// separator stops a sibling like "master2" from passing for "master".
				if (!dst.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
					throw new PullException("the remote entry " + e.getKey() + " lies outside branch " + branch);
				}
				File parent = dst.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("cannot create " + parent);
				}
				Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			for (String path : delete) {
				Files.deleteIfExists(new File(root, path).toPath());
			}
			// Written only after all writes and deletes succeeded, so a failed pull keeps the
			// previous base and the next pull recomputes the same changes.
			writeSynced(branch, theirs);
			progress.publishProgress(1f);
		} catch (IOException e) {
			throw new PullException("cannot pull into " + mFolder, e);
		} finally {
			if (tmp != null) {
				deleteTree(tmp);
			}
		}
	}

	/**
	 * A pack is listed once if it holds at least one wanted blob, in the meta's order.
	 */
	private static List<WizPackFile> packsHolding(WizMeta meta, java.util.Collection<String> blobs) {
		Set<String> wanted = new HashSet<>(blobs);
		List<WizPackFile> packs = new ArrayList<>();
		for (WizPackFile p : meta.getPacks()) {
			for (String b : p.getBlobs()) {
				if (wanted.contains(b)) {
					packs.add(p);
					break;
				}
			}
		}
		return packs;
	}

	private static void unpack(File pack, Set<String> wanted, File dir, Map<String, File> blobs) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(pack)))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				// The first copy of a blob wins; later packs holding it are skipped.
				if (wanted.contains(e.getName()) && !blobs.containsKey(e.getName())) {
					File f = new File(dir, e.getName());
					Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					blobs.put(e.getName(), f);
				}
			}
		}
	}

	private static WizPackFile readPack(File f) throws IOException {
		List<String> blobs = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				blobs.add(e.getName());
			}
		}
		String name = f.getName();
		// The id is the file name without ".pack"; the size in bytes weights push progress.
		return new WizPackFile(name.substring(0, name.length() - ".pack".length()), f.length(), blobs);
	}

	private Map<String, File> listBranch(String branch) throws IOException {
		checkOpen();
		Map<String, File> files = new TreeMap<>();
		// Not created here, so a missing branch yields an empty map.
		File root = new File(new File(mFolder, DIR_BRANCHES), branch);
		listFiles(root, "", files);
		return files;
	}

	private static void listFiles(File dir, String prefix, Map<String, File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				listFiles(f, prefix + f.getName() + "/", files);
			} else {
				// Keys are relative to the branch and always use "/", e.g. "a/b.txt", whatever the
				// platform's separator.
				files.put(prefix + f.getName(), f);
			}
		}
	}

	private static String hash(File f) throws IOException {
		MessageDigest md = Commit.sha1();
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(f)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return Commit.hex(md.digest());
	}

	private Commit readSynced(String branch) throws IOException {
		// refs/<branch>.synced holds a JSON object of path to blob hash, the tree last pushed or
		// pulled.
		File f = new File(new File(mFolder, DIR_REFS), branch + ".synced");
		if (!f.isFile()) {
			return null;
		}
		JSONObject tree = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		Map<String, String> entries = new HashMap<>();
		for (String path : tree.keySet()) {
			entries.put(path, tree.getString(path));
		}
		return new Commit(entries);
	}

	private void writeSynced(String branch, Commit commit) throws IOException {
		File dir = new File(mFolder, DIR_REFS);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		JSONObject tree = new JSONObject();
		for (Map.Entry<String, String> e : commit.getTree().entrySet()) {
			tree.put(e.getKey(), e.getValue());
		}
		// Replaces the whole file, so only the latest synced tree is kept.
		try (OutputStream out = new FileOutputStream(new File(dir, branch + ".synced"))) {
			out.write(tree.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		// Children go first because a folder must be empty to delete; failures are ignored.
		f.delete();
	}

	private void checkOpen() throws IOException {
		if (mClosed) {
			throw new IOException("repository is closed: " + mFolder);
		}
	}

	@Override
	public void close() throws IOException {
		// The flag is set first; closing twice does no harm since the second call no longer finds
		// this instance in the list.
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
