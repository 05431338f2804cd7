/*
 * Exercises the DS helpers on VFS sub data sources backed by JUnit temporary folders. The tests
 * cover a full write, read, list and delete cycle, deleting a folder that holds a symbolic link,
 * the ResourceNotFound errors for a missing entry, and the progress published while copying a tree
 * whose only file is empty. A sub data source maps its paths onto its folder, so results are also
 * checked straight on java.io.File.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

/**
 * Write, read, list and delete on the device's file system through DS, in a sub data source
 * over a temp folder.
 */
public class DSRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeReadListDelete () throws Exception {
		File folder = tmp.newFolder("store");
		DataSource ds = VFS.subDataSource("store", folder).get();

		Path file = Path.create("jobs", "a.json");
		// The text ends in a newline, and the write also creates the missing jobs folder, as the
		// File check below shows.
		assertTrue(DS.writeUTF8(ds, file, "{\"x\":1}\n").isOk());
		assertTrue(new File(folder, "jobs/a.json").isFile());
		// readUTF8 gives the text without the trailing newline, while the raw read further down
		// returns it unchanged.
		assertEquals("{\"x\":1}", DS.readUTF8(ds, file).get());
		assertTrue(DS.exists(ds, file).get());

		assertTrue(DS.mkdirs(ds, Path.create("jobs", "sub")).isOk());
		List<DTO> children = DS.list(ds, Path.create("jobs")).get();
		List<String> names = new ArrayList<>();
		for (DTO dto : children) names.add(dto.get(DTDisplayName.class).get() + ":" + dto.get(DTEntryType.class).get());
		// Sorted so the assertion does not depend on the order in which list returns children.
		Collections.sort(names);
		assertEquals("[a.json:Regular, sub:Directory]", names.toString());
		// paths are relative to the sub data source, ids carry its label
		DTO entry = DS.get(ds, file).get();
		assertEquals(file, entry.get(DTPath.class).get());
		assertEquals("store", entry.get(DTId.class).get().getDataSourceId());
		assertEquals("{\"x\":1}\n", DS.read(ds, entry.get(DTId.class).get(), in -> Result.ok(new String(in.readAllBytes(), "UTF-8"))).get());

		// Deleting jobs removes its file and its sub folder with it.
		assertTrue(DS.delete(ds, Path.create("jobs")).isOk());
		assertFalse(DS.exists(ds, file).get());
		assertFalse(new File(folder, "jobs").exists());
	}

	@Test
	public void deletingAFolderKeepsWhatALinkInItPointsTo () throws Exception {
		File folder = tmp.newFolder("store");
		File photos = tmp.newFolder("photos");
		File photo = new File(photos, "a.jpg");
		assertTrue(photo.createNewFile());
		DataSource ds = VFS.subDataSource("store", folder).get();
		assertTrue(DS.mkdirs(ds, Path.create("jobs")).isOk());
		// jobs/photos is a link to a folder outside the data source.
		java.nio.file.Files.createSymbolicLink(new File(folder, "jobs/photos").toPath(), photos.toPath());

		assertTrue(DS.delete(ds, Path.create("jobs")).isOk());
		assertFalse(new File(folder, "jobs").exists());
		// Only the link went; the file it pointed to is still there.
		assertTrue(photo.isFile());
	}

	@Test
	public void missingEntriesAreResourceNotFound () throws Exception {
		DataSource ds = VFS.subDataSource("store", tmp.newFolder("empty")).get();
		Path missing = Path.create("nothing.txt");
		Result<String, DSErr> read = DS.readUTF8(ds, missing);
		assertEquals(DSErr.DSErrType.ResourceNotFound, read.getErr().getType());
		assertEquals(DSErr.DSErrType.ResourceNotFound, DS.get(ds, missing).getErr().getType());
		assertEquals(DSErr.DSErrType.ResourceNotFound, DS.delete(ds, missing).getErr().getType());
		// An empty folder lists as an empty list, not an error.
		assertTrue(DS.list(ds, Path.getRoot()).get().isEmpty());
	}

	@Test
	public void copyingOnlyEmptyFilesPublishesNoNaNProgress () throws Exception {
		DataSource src = VFS.subDataSource("src", tmp.newFolder("src")).get();
		DataSource dst = VFS.subDataSource("dst", tmp.newFolder("dst")).get();
		// The only file in the source holds zero bytes.
		assertTrue(DS.writeUTF8(src, Path.create("empty.txt"), "").isOk());
		List<Float> published = new ArrayList<>();
		Progress<Float> progress = new Progress.AbsProgress<Float>() {
			@Override
			protected void onProgressPublished (Float value) {
				published.add(value);
			}
		};

		assertTrue(DS.copyDirectory(src, Path.getRoot(), dst, Path.getRoot(), progress).isOk());
		assertTrue(DS.exists(dst, Path.create("empty.txt")).get());
		// The list's text is the failure message; contains finds NaN because Float.equals treats
		// NaN as equal to itself, unlike ==.
		assertFalse(published.toString(), published.contains(Float.NaN));
	}
}
