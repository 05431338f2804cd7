/*
 * Builds a folder with a JSON file, a 100000-byte binary and an empty directory, copies it with
 * DS.copyDirectory into a DataSourceZip64, then reads the archive both with java.util.zip and
 * through the data source. A missing entry must yield ResourceNotFound, and opening a text file as
 * an archive must throw ZipException.
 */
package de.brilaro.zip64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

/**
 * A folder copied into a zip archive as the project export does it, listed and read back; what is
 * not an archive is refused.
 */
public class DataSourceZip64Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesAFolderIntoTheArchiveAndReadsItBack () throws Exception {
		File src = tmp.newFolder("project");
		new File(src, "images").mkdirs();
		// The empty directory must still appear as its own "empty/" entry.
		new File(src, "empty").mkdirs();
		Files.write(new File(src, "project.json").toPath(), "{\"pages\":2}".getBytes(StandardCharsets.UTF_8));
		byte[] photo = new byte[100_000];
		// i * 31 cut to a byte gives varied content, so a corrupted or truncated copy fails the
		// byte comparison.
		for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 31);
		Files.write(new File(src, "images/p1.jpg").toPath(), photo);

		File zipFile = new File(tmp.getRoot(), "export.zip");
		DataSource dir = VFS.subDataSource("project", src).get();
		// The archive file does not exist yet; the constructor accepts that, while an existing
		// non-archive file is refused.
		DataSourceZip64 zip = new DataSourceZip64(zipFile);
		Result<Long, DSErr> copied = DS.copyDirectory(dir, Path.getRoot(), zip, Path.getRoot(), null);
		// String.valueOf puts the error into the failure message.
		assertTrue(String.valueOf(copied), copied.isOk());

		// Reading with the JDK's ZipFile shows that the archive is valid outside the data source
		// too.
		try (ZipFile plain = new ZipFile(zipFile)) {
			assertArrayEquals(photo, plain.getInputStream(plain.getEntry("images/p1.jpg")).readAllBytes());
			assertTrue(plain.getEntry("empty/").isDirectory());
		}
		// Listing returns only direct children, each as a path with a leading slash; the asserted
		// order is alphabetical.
		assertEquals(List.of("/empty", "/images", "/project.json"), paths(DS.list(zip, Path.getRoot()).get()));
		assertEquals(List.of("/images/p1.jpg"), paths(DS.list(zip, Path.create("images")).get()));
		assertArrayEquals(photo, DS.readBytes(zip, Path.create("images", "p1.jpg")).get());
		// A missing entry is reported as an error result, not as an exception.
		assertEquals(DSErr.DSErrType.ResourceNotFound, DS.readBytes(zip, Path.create("images", "p2.jpg")).getErr().getType());
	}

	@Test(expected = ZipException.class)
	public void refusesAFileThatIsNoArchive () throws Exception {
		File notZip = tmp.newFile("notes.zip");
		Files.write(notZip.toPath(), "just text".getBytes(StandardCharsets.UTF_8));
		new DataSourceZip64(notZip);
	}

	private static List<String> paths (List<DTO> dtos) {
		List<String> paths = new ArrayList<>();
		// Joins the path's segments with "/".
		for (DTO dto : dtos) paths.add(dto.get(DTPath.class).get().join("/"));
		return paths;
	}
}
