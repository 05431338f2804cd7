/*
 * Finds and imports the projects of the 2016 app. isAWIZ and isCWX2 classify an archive file.
 * scanArchive unpacks a zip into a sibling folder and hands it to scanPaths, which turns each
 * subfolder holding a ".ppm" or "prints.xml" file into a LegacyProject. Each LegacyProject offers
 * one revision, named after its folder; its LegacyRevision copies the folder tree into a data
 * source transaction and reads its values from small text files under "meta".
 * isWorkspaceImportNeeded is true only when scanPaths finds at least one project.
 */
package de.brilaro.cewe.project.mps2016;

import com.brilaro.wiz.Archive;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * The workspaces and archives of the 2016 app: a workspace folder holds one plain folder per
 * project (its "project.ppm" or "prints.xml" and its "meta" values, as a project of the workspace
 * holds them); a CWX2 archive is a zip of a project's repository folder ("branches/..."), an AWIZ
 * archive one of {@link Archive}.
 */
public class MPS_2016 implements CWWorkspace.CWWorkspaceMigration {

	private static final String BRANCHES = "branches/";

	public static boolean isAWIZ(File file) {
		return Archive.isArchive(file);
	}

	/**
	 * An AWIZ archive is ruled out first. Otherwise the file is CWX2 as soon as any entry name
	 * starts with "branches/". A file that cannot be read as a zip gives false, not an error.
	 */
	public static boolean isCWX2(File file) {
		if (isAWIZ(file)) {
			return false;
		}
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (e.getName().startsWith(BRANCHES)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unpacks the zip into dst; entries leaving dst are refused.
	 */
	public static Result<None, DSErr> unzip(File file, File dst) {
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// The trailing separator makes the prefix check exact. With dst "/tmp/a", an entry
			// resolving to "/tmp/ab/x" does not start with "/tmp/a/" and is refused, as is "../x".
			String root = dst.getCanonicalPath() + File.separator;
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				File f = new File(dst, e.getName());
				if (!f.getCanonicalPath().startsWith(root)) {
					// Throwing ends the whole unpack. Entries already written stay in dst, and the
					// exception is returned as a DSErr.
					throw new IOException("entry outside of the archive: " + e.getName());
				}
				if (e.isDirectory()) {
					mkdirs(f);
					continue;
				}
				mkdirs(f.getParentFile());
				// ZipInputStream ends each entry's stream at that entry's end, so only the current
				// entry is copied. REPLACE_EXISTING lets a repeated unpack overwrite earlier
				// files.
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return Result.none();
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	private static void mkdirs(File dir) throws IOException {
		// isDirectory is checked first because File.mkdirs returns false for a folder that already
		// exists.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
	}

	@Override
	public boolean isWorkspaceImportNeeded(List<File> fs) {
		return !scanPaths(fs).isEmpty();
	}

	/**
	 * Unpacks the archive into a folder next to it and scans that as a workspace.
	 */
	@Override
	public List<CWWorkspace.CWDetachedProject> scanArchive(File file) {
		// For "a.zip" the folder is "a.zip.d" in the same directory. A failed unzip gives an empty
		// list, just as an archive with no projects would.
		File dst = new File(file.getParentFile(), file.getName() + ".d");
		if (unzip(file, dst).hasErr()) {
			return new ArrayList<>();
		}
		return scanPaths(Collections.singletonList(dst));
	}

	@Override
	public List<CWWorkspace.CWDetachedProject> scanPaths(List<File> prjPaths) {
		List<CWWorkspace.CWDetachedProject> res = new ArrayList<>();
		for (File path : prjPaths) {
			// listFiles returns null for a path that is not a readable directory, so such paths
			// are skipped. Only direct subfolders are examined.
			File[] dirs = path.listFiles();
			if (dirs == null) {
				continue;
			}
			for (File dir : dirs) {
				if (dir.isDirectory() && isProject(dir)) {
					res.add(new LegacyProject(dir));
				}
			}
		}
		return res;
	}

	private static boolean isProject(File dir) {
		String[] names = dir.list();
		if (names == null) {
			return false;
		}
		for (String n : names) {
			String name = n.toLowerCase(Locale.US);
			// Lower-casing with Locale.US lets "PROJECT.PPM" match. Any name ending in ".ppm"
			// counts.
			if (name.endsWith(".ppm") || name.equals("prints.xml")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A legacy project folder; its one revision is the folder as it is.
	 */
	static final class LegacyProject implements CWWorkspace.CWDetachedProject {
		private final File mDir;

		LegacyProject(File dir) {
			mDir = dir;
		}

		@Override
		public Optional<Long> estimateBytes() {
			return Optional.some(size(mDir));
		}

		@Override
		public List<String> getRevisions() {
			List<String> revs = new ArrayList<>();
			revs.add(mDir.getName());
			return revs;
		}

		@Override
		public Optional<File> getLocalFile() {
			return Optional.some(mDir);
		}

		@Override
		public Optional<CWWorkspace.CWDetachedProjectRevision> getRevision(String revisionId) {
			// Only the folder's own name is a valid revision id, and the folder must still exist.
			if (!revisionId.equals(mDir.getName()) || !mDir.isDirectory()) {
				return Optional.none();
			}
			return Optional.some(new LegacyRevision(mDir));
		}

		@Override
		public String toString() {
			return "MPS_2016{" + mDir + "}";
		}

		/**
		 * listFiles is null for a plain file, so a file adds its length and a folder the sum of
		 * its children.
		 */
		private static long size(File f) {
			File[] children = f.listFiles();
			if (children == null) {
				return f.length();
			}
			long n = 0;
			for (File c : children) {
				n += size(c);
			}
			return n;
		}
	}

	static final class LegacyRevision implements CWWorkspace.CWDetachedProjectRevision {
		private final File mDir;

		LegacyRevision(File dir) {
			mDir = dir;
		}

		private String meta(String key) {
			File f = new File(new File(mDir, "meta"), key);
			try {
				// Trimming drops trailing whitespace such as a newline. A missing or unreadable
				// file gives null, which each getter below maps to its default.
				return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public long getLastModified() {
			String v = meta("lastMod");
			// A lastMod value that is not a number throws NumberFormatException. Without the file,
			// the folder's modification time is used.
			return v != null ? Long.parseLong(v) : mDir.lastModified();
		}

		/**
		 * Copies the folder's files into the project.
		 */
		@Override
		public void insert(DataSourceTransaction tx) throws Exception {
			// Writing starts at the root, so the folder's contents become the project's top level.
			copy(tx, mDir, Path.getRoot());
		}

		private static void copy(DataSourceTransaction tx, File dir, Path path) throws IOException {
			File[] children = dir.listFiles();
			if (children == null) {
				throw new IOException("cannot list " + dir);
			}
			// The target directory is created before its children are written into it.
			DS.mkdirs(tx, path).assertOk();
			for (File c : children) {
				Path p = Path.createChild(path, c.getName());
				if (c.isDirectory()) {
					copy(tx, c, p);
				} else {
					DS.write(tx, p, (OutputStream out) -> {
						Files.copy(c.toPath(), out);
						return Result.none();
					}).assertOk();
				}
			}
		}

		@Override
		public DTArticles.CWArticles getArticles() {
			String v = meta("articles");
			// Without the meta file, the revision orders no articles.
			return v != null ? DTArticles.CWArticles.parse(v) : DTArticles.CWArticles.create();
		}

		@Override
		public CWWorkspace.PhotoworldProjectType getProjectModelKind() {
			return CWWorkspace.PhotoworldProjectType.fromId(meta("type"));
		}

		@Override
		public String getDisplayName() {
			String v = meta("name");
			return v != null ? v : mDir.getName();
		}

		@Override
		public long getVersion() {
			String v = meta("version");
			// A missing file gives version 0; a non-numeric value throws.
			return v != null ? Long.parseLong(v) : 0L;
		}

		@Override
		public String toString() {
			return "MPS_2016.Revision{" + mDir + "}";
		}
	}
}
