/*
 * Exercises the project workspace on temporary directories: creating, saving, reopening, copying
 * and removing projects, exporting a project as an archive and importing it back, the health
 * index, version migrations, and a compressed repository. Projects come from a Workspace opened
 * with Workspaces.fromDirectory; their data is written inside transactions through Scrapers and DS
 * helpers, and listings query a workspace index with DSQuery filters and sorting. Every call
 * returns a Result, unwrapped with get(), assertOk() or getErr(), so a failure surfaces at the
 * step that produced it.
 */
package de.brilaro.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

public class WorkspaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Relative path of the page every saved project gets; reading it back proves the data
	 * survived.
	 */
	private static final Path PAGE = Path.create("pages", "1.xml");

	/**
	 * Writes type "photobook", status Normal, the name and the page in one Best-isolation
	 * transaction; the ifOk chain skips later steps after the first error, and assertOk turns that
	 * error into a test failure. The pages folder is created before the page is written into it.
	 */
	private static void save(Project p, String name, String page) {
		p.getData().execute(DataSource.IsolationLevel.Best, t -> Scrapers.writeProjectType(t, "photobook")
				.ifOk(a -> Scrapers.writeProjectStatus(t, DTProjectStatus.ProjectStatus.Normal))
				.ifOk(a -> Scrapers.writeProjectName(t, name))
				.ifOk(a -> DS.mkdirs(t, Path.create("pages")))
				.ifOk(a -> DS.writeUTF8(t, PAGE, page))).assertOk();
	}

	/**
	 * Declares the index "test" and lists projects with status Normal sorted ascending by display
	 * name; the name assertion relies on that order putting "Copy" before "Holidays".
	 */
	private static List<DTO> listNormal(Workspace ws) {
		WorkspaceIndexBuilder.WorkspaceIndexDefinition def = WorkspaceIndexBuilder.declare("test").create();
		return DS.list(ws.getIndices().get(def).get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
				DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(),
				DSQuery.SortingBuilder.declare().sortBy(DTDisplayName.class, DSQuery.SortingDirection.Ascending).finish())).get();
	}

	@Test
	public void createSaveLoadCopyRemove() throws Exception {
		File dir = tmp.newFolder("ws");
		Workspace ws = Workspaces.fromDirectory(dir).get();
		Project created = ws.getProjects().create().get();
		save(created, "Holidays", "<page/>");
		String id = created.getId();
		// The first project is released before the same directory is opened by a second Workspace.
		created.destroy();

		// a second opening of the directory finds it, with its data
		Workspace again = Workspaces.fromDirectory(dir).get();
		assertTrue(again.getProjects().has(id).get());
		Project loaded = again.getProjects().get(id).get();
		assertEquals("<page/>", DS.readUTF8(loaded.getData(), PAGE).get().trim());

		// Creating from an existing project gives a copy with a new id and the same data.
		Project copy = again.getProjects().create(loaded).get();
		assertNotEquals(id, copy.getId());
		// Only the name is changed, so the type "photobook" listed for the copy must have come
		// along with the copied data.
		copy.getData().execute(DataSource.IsolationLevel.Best, t -> Scrapers.writeProjectName(t, "Copy")).assertOk();
		assertEquals("<page/>", DS.readUTF8(copy.getData(), PAGE).get().trim());

		List<String> names = new ArrayList<>();
		for (DTO dto : listNormal(again)) {
			names.add(dto.get(DTDisplayName.class, null) + "/" + dto.get(DTProjectType.class, null));
		}
		assertEquals(Arrays.asList("Copy/photobook", "Holidays/photobook"), names);

		// The loaded project is released before it is removed from the workspace.
		loaded.destroy();
		again.getProjects().remove(id).assertOk();
		assertFalse(again.getProjects().has(id).get());
		// A removed id reads as a ResourceNotFound error rather than a project.
		assertEquals(DSErr.DSErrType.ResourceNotFound, again.getProjects().get(id).getErr().getType());
		List<DTO> left = listNormal(again);
		assertEquals(1, left.size());
		// The first segment of an index entry's DTId is the project id.
		assertEquals(copy.getId(), left.get(0).get(DTId.class, null).getSegment(0));
	}

	@Test
	public void exportAndImportArchive() throws Exception {
		File dir = tmp.newFolder("ws");
		Workspace ws = Workspaces.fromDirectory(dir).get();
		Project p = ws.getProjects().create().get();
		save(p, "Holidays", "<page/>");
		Options opt = Options.OptionsBuilder.createDefaultV1().create();
		File exported = new File(tmp.getRoot(), "holidays.awiz");
		// The project's repository lives at wiz/<id> inside the workspace directory;
		// try-with-resources closes it once the archive is written.
		try (Wiz wiz = Wiz.createOrOpen(opt, new File(dir, "wiz/" + p.getId()))) {
			Archive.asArchive(wiz, exported);
		}
		assertTrue(Archive.isArchive(exported));

		File imported = new File(dir, "wiz/imported");
		// Converting into wiz/imported makes a project with id "imported", and MoveOrCopy leaves
		// no archive file behind.
		Archive.asWiz(opt, exported, imported, Archive.ConvertOption.MoveOrCopy);
		assertFalse(exported.exists());
		Project back = ws.getProjects().get("imported").get();
		assertEquals("<page/>", DS.readUTF8(back.getData(), PAGE).get().trim());
		assertEquals("Holidays", back.getData().execute(DataSource.IsolationLevel.None, Scrapers::readProjectName).get());
	}

	/**
	 * The project is created but never given the data save writes, and the index is expected to
	 * list it as DAMAGED.
	 */
	@Test
	public void unreadableProjectIsIndexedAsDamaged() throws Exception {
		File dir = tmp.newFolder("ws");
		Workspace ws = Workspaces.fromDirectory(dir).get();
		String id = ws.getProjects().create().get().getId();
		WorkspaceIndexBuilder.WorkspaceIndexDefinition def = WorkspaceIndexBuilder.declare("test").create();
		List<DTO> damaged = DS.list(ws.getIndices().get(def).get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
				DSQuery.FilterBuilder.declare().where(DTProjectHealthStatus.class).is(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED).finish(),
				DSQuery.SortingBuilder.none())).get();
		assertEquals(1, damaged.size());
		assertEquals(id, damaged.get(0).get(DTId.class, null).getSegment(0));
	}

	@Test
	public void migrationsRunAboveTheStoredVersionOnly() throws Exception {
		Workspace ws = Workspaces.fromDirectory(tmp.newFolder("ws")).get();
		Project p = ws.getProjects().create().get();
		// Stores the version built from 2020-01-01 so the migrations below fall on either side of
		// it.
		p.getData().execute(DataSource.IsolationLevel.Best, t -> Scrapers.writeProjectVersion(t, Migration.toFixedLong(2020, 1, 1, 0, 0, 0))).assertOk();
		List<String> ran = new ArrayList<>();
		List<Migration> migrations = new ArrayList<>();
		// One migration is dated after the stored version and one before it.
		for (int year : new int[]{2021, 2019}) {
			migrations.add(Migration.create(new ProjectProcessor<Object>() {
				@Override
				public Result<Object, DSErr> apply(std.datasource.DataSourceTransaction transaction) {
					// Records each year whose migration actually runs.
					ran.add("" + year);
					return Result.ok((Object) year);
				}

				@Override
				public de.brilaro.core.json.JSONObject describe() {
					return new de.brilaro.core.json.JSONObject();
				}
			}, year, 1, 1, 0, 0, "to " + year));
		}
		// A minimum of 0 lets the project open whatever its version.
		Project migrated = ws.getProjects().get(p.getId(), migrations, 0).get();
		// Only 2021 ran: 2019 lies below the stored 2020.
		assertEquals(Arrays.asList("2021"), ran);
		// The stored version moves up to that of the migration that ran.
		assertEquals(Migration.toFixedLong(2021, 1, 1, 0, 0, 0),
				(long) migrated.getData().execute(DataSource.IsolationLevel.None, Scrapers::readProjectVersion).get());
		// a project older than the product's minimum is refused
		assertEquals(DSErr.DSErrType.UnsupportedProtocolVersion,
				ws.getProjects().get(p.getId(), new ArrayList<>(), Migration.toFixedLong(2022, 1, 1, 0, 0, 0)).getErr().getType());
	}

	@Test
	public void compressedRepositoryReadsBack() throws Exception {
		File folder = tmp.newFolder("prj");
		// AutoGZIP makes the repository store file contents gzip-compressed.
		Options gz = Options.OptionsBuilder.createDefaultV1().setCompression(Compression.AutoGZIP).create();
		DataSource ds = WIZDataSource.createOrOpen("d", gz, folder, "master").get();
		DS.writeUTF8(ds, Path.create("a.txt"), "hello").assertOk();
		// Files of branch "master" land under branches/master inside the folder.
		byte[] raw = Files.readAllBytes(new File(folder, "branches/master/a.txt").toPath());
		// 0x1f is the first byte of a gzip header, so the file is compressed on disk.
		assertEquals(0x1f, raw[0] & 0xff);
		// Reading through the data source returns the plain text, so decompression happens on
		// read.
		assertEquals("hello", DS.readUTF8(ds, Path.create("a.txt")).get().trim());
		((WIZDataSource) ds).close();
		// Once the data source is closed, a read yields an error Result instead of data.
		assertTrue(DS.readUTF8(ds, Path.create("a.txt")).hasErr());
	}
}
