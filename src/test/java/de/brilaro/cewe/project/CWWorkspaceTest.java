/*
 * Exercises the project workspace end to end in temporary folders. Each test opens a fresh
 * workspace through open(), which registers PosterProject, and then creates, saves, loads, copies,
 * exports, imports, indexes or migrates projects by id. The RESOURCES stub gives the workspace
 * only a VFS data source pool, and every other provider is null. PosterProject ties the kind
 * string "cwposter" to ProjectDocument, and the legacy import test writes that same string as a
 * folder's type.
 */
package de.brilaro.cewe.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class CWWorkspaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Minimal project type over ProjectDocument. Its kind string is what a stored project is
	 * matched against when the workspace loads it.
	 */
	public static class PosterProject extends CWProjectPPM<ProjectDocument> {
		@Override
		public String getProjectModelKind() {
			return "cwposter";
		}

		@Override
		public Class<ProjectDocument> getProjectModelType() {
			return ProjectDocument.class;
		}

		@Override
		public List<Integer> getArticleIds() {
			// Reads the model's single article id as an int, so article id "4711" gives [4711].
			return Collections.singletonList(getModel().get().getArticleIdAsInt());
		}

		@Override
		protected List<Migration> getProjectMigrations() {
			// With no migrations, a stored document is used as written.
			return new ArrayList<>();
		}
	}

	/** The resources a workspace of plain VFS files needs: its pool, no providers. */
	public static final CWResources RESOURCES = new CWResources() {
		// A single pool is created with the stub, so every getVFSPool call returns the same
		// instance.
		private final DataSourcePool mPool = DataSourcePool.create(VFS.getDefault());

		@Override
		public ArticleProvider getArticleProvider() {
			return null;
		}

		@Override
		public DLCManager getDlcManager() {
			return null;
		}

		@Override
		public DataSourcePool getVFSPool() {
			return mPool;
		}

		@Override
		public ConstructionManualsProvider getConstructionManualsProvider() {
			return null;
		}

		@Override
		public std.datasource.DataSource getResources() {
			return null;
		}

		@Override
		public de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider getKeyaccountGroupProvider() {
			return null;
		}

		@Override
		public de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider getAddressLayoutProvider() {
			return null;
		}

		@Override
		public de.brilaro.cewe.resources.ServiceProvider getServiceProvider() {
			return null;
		}

		@Override
		public de.brilaro.cewe.resources.TranslationProvider getTranslationProvider() {
			return null;
		}
	};

	/**
	 * Progress sink for the export: it drops every update and never reports an interruption.
	 */
	private static final Progress<Float> NO_PROGRESS = new Progress<Float>() {
		@Override
		public void publishProgress(Float value) {
		}

		@Override
		public boolean isInterrupted() {
			return false;
		}
	};

	@SuppressWarnings("unchecked")
	private CWWorkspace open() throws Exception {
		// TemporaryFolder.newFolder fails if "ws" already exists, so open() can run only once per
		// test.
		CWWorkspace ws = CWWorkspace.open(tmp.newFolder("ws"), RESOURCES, DataSourcePool.create(), "device").get();
		// Without this registration, loading refuses the project, as unregisteredKindIsRefused
		// shows.
		ws.addProjectModelKinds(PosterProject.class);
		return ws;
	}

	/**
	 * A saved project loads with its model; its copy and its exported archive, imported again,
	 * are new projects with the same model whose own resources point at their own data.
	 */
	@Test
	public void createSaveLoadCopyExportImport() throws Exception {
		CWWorkspace ws = open();
		PosterProject prj = ws.create(PosterProject.class, "Poster", DTProjectStatus.ProjectStatus.Normal).get();
		String id = prj.getId();
		ProjectDocument doc = new ProjectDocument();
		doc.setArticleId("4711");
		PropertiesVideo video = doc.createProperties(PropertiesVideo.class);
		// The video URI points into this project's own data source. The copy and the import are
		// expected to carry it over as an id inside their own data.
		video.setVideoURI(Id.create(prj.getData().getId(), "videos", "a.mp4"));
		// The folder has to exist before the file is written into it.
		DS.mkdirs(prj.getData(), Path.create("videos")).assertOk();
		DS.writeUTF8(prj.getData(), Path.create("videos", "a.mp4"), "video").assertOk();
		prj.setModel(doc);
		prj.save(CWProject.SafeKind.User).assertOk();
		// After destroy the object is not used again; each later step reads the project back
		// through the workspace by its id.
		prj.destroy();

		// Loading by id alone has to recover the Java type from the stored kind, hence the
		// instanceof check.
		CWProject<?> loaded = ws.load(id).get();
		assertTrue(loaded instanceof PosterProject);
		assertEquals(Collections.singletonList(4711), ((PosterProject) loaded).getArticleIds());
		loaded.destroy();

		// The copy is made from the stored project, so it gets a new id and its own data source.
		PosterProject copy = (PosterProject) ws.createCopy(id).get();
		assertNotEquals(id, copy.getId());
		assertEquals("4711", copy.getModel().get().getArticleId());
		assertEquals(Id.create(copy.getData().getId(), "videos", "a.mp4"),
				copy.getModel().get().getProperties(PropertiesVideo.class).get(0).getVideoURI());
		copy.destroy();

		File archive = new File(tmp.newFolder("out"), "poster.awiz");
		ws.exportProject(id, archive, NO_PROGRESS, new ArrayList<>()).assertOk();
		// importArchive returns the ids of the projects it created. This archive holds one
		// project, and its new id must differ from the source id.
		List<String> ids = ws.importArchive(archive);
		assertEquals(1, ids.size());
		assertFalse(ids.contains(id));
		PosterProject imported = (PosterProject) ws.load(ids.get(0)).get();
		assertEquals("4711", imported.getModel().get().getArticleId());
		assertEquals(Id.create(imported.getData().getId(), "videos", "a.mp4"),
				imported.getModel().get().getProperties(PropertiesVideo.class).get(0).getVideoURI());
		imported.destroy();
	}

	/**
	 * A project of a kind never registered does not load.
	 */
	@Test
	public void unregisteredKindIsRefused() throws Exception {
		CWWorkspace ws = open();
		String id = ws.create(PosterProject.class, "Poster", DTProjectStatus.ProjectStatus.Normal).get().getId();
		// Registering no kinds is expected to leave the poster kind unknown, so load answers with
		// a ResourceNotFound error instead of a project.
		ws.addProjectModelKinds();
		assertEquals(DSErr.DSErrType.ResourceNotFound, ws.load(id).getErr().getType());
	}

	/**
	 * The values a save writes besides the document are listed in the project's index entry.
	 */
	@Test
	public void indexListsSavedValues() throws Exception {
		CWWorkspace ws = open();
		PosterProject prj = ws.create(PosterProject.class, "Poster", DTProjectStatus.ProjectStatus.Normal).get();
		// A Maintenance save with an extra transaction step. It writes the photo paper type and
		// then, through ifOk, the article list, but only if the first write succeeded.
		prj.save(CWProject.SafeKind.Maintenance, tx -> CWProjectIndex.writeProjectPhotoPaperType(tx, DTPhotoPaperType.PhotoPaperType.MATT)
				.ifOk(n -> CWProjectIndex.writeProjectArticles(tx, new DTArticles(DTArticles.CWArticles.create("4711"))))).assertOk();
		// Rebuilds the project's index entry from its stored values.
		ws.updateIndex(prj.getId()).assertOk();
		DataSource index = ws.getIndex().get();
		DTO entry = DS.get(index, Id.create(index.getId(), prj.getId())).get();
		// GLOSSY is the fallback that get returns when the entry has no paper type, so reading
		// MATT proves the saved value reached the index.
		assertEquals(DTPhotoPaperType.PhotoPaperType.MATT, entry.get(DTPhotoPaperType.class, DTPhotoPaperType.PhotoPaperType.GLOSSY));
		assertEquals(Collections.singletonList("4711"), entry.get(DTArticles.class).get().getIds());
		// No remote project id was written, so the null default comes back.
		assertEquals(null, entry.get(DTRemoteProjectId.class, null));
	}

	/**
	 * A project folder of a 2016 workspace becomes a project named as it was; the folder moves
	 * to the legacy storage.
	 */
	@Test
	public void legacyWorkspaceIsImported() throws Exception {
		CWWorkspace ws = open();
		// A folder laid out as a 2016 workspace: one subfolder per project, each holding
		// project.ppm plus meta/type and meta/name.
		File legacy = tmp.newFolder("My CEWE Projects");
		File dir = new File(legacy, "summer");
		new File(dir, "meta").mkdirs();
		ProjectDocument doc = new ProjectDocument();
		doc.setArticleId("4711");
		// The document is marshalled to XML and stored as UTF-8 bytes, the form the import reads
		// as the project file.
		Files.write(new File(dir, "project.ppm").toPath(), XMLHelper.transform(new XMLMarshaller().marshal(doc)).getBytes(StandardCharsets.UTF_8));
		// This is the same kind string PosterProject reports, which lets the imported folder load
		// as a PosterProject.
		Files.write(new File(dir, "meta/type").toPath(), "cwposter".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "meta/name").toPath(), "Summer".getBytes(StandardCharsets.UTF_8));

		assertTrue(ws.doesWorkspaceNeedImport(CWWorkspace.LegacyWorkspace.MPS_2016, legacy));
		// The first argument is passed as null. The call returns the ids of the projects it
		// created.
		List<String> ids = ws.importWorkspace(null, CWWorkspace.LegacyWorkspace.MPS_2016, legacy).get();
		assertEquals(1, ids.size());
		PosterProject prj = (PosterProject) ws.load(ids.get(0)).get();
		assertEquals("4711", prj.getModel().get().getArticleId());
		// The name is read from the new project's data source inside a transaction at the Best
		// isolation level.
		assertEquals("Summer", prj.getData().execute(DataSource.IsolationLevel.Best, Scrapers::readProjectName).get());
		prj.destroy();
		// The legacy folder has been moved away, so a second check finds nothing left to import.
		assertFalse(dir.exists());
		assertFalse(ws.doesWorkspaceNeedImport(CWWorkspace.LegacyWorkspace.MPS_2016, legacy));
	}
}
