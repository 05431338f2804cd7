/*
 * Syncs Wiz repositories with a cloud project through CMPRemotePackRepository, against a
 * CMPCloudServer that is started before and closed after each test. Each device signs in with its
 * own session. One device pushes, which creates the remote project, and another opens the project
 * by its id and pulls. The tests check that content and head hash match across devices, that a
 * pull merges a concurrent edit, that a first pull keeps unsynced local files, and that a lock
 * held by another device refuses pull and push unless the push is forced.
 */
package de.brilaro.wiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmpcloud.CMPCloudServer;

import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotosConfig;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.Workspaces;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationToken;

public class CMPRemotePackRepositoryTest {

	/**
	 * newFolder throws if the folder already exists, so each folder name may be used only once per
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Relative to the project's data root; save creates the pages folder before writing this file.
	 */
	private static final Path PAGE = Path.create("pages", "1.xml");

	private CMPCloudServer server;

	@Before
	public void start() throws Exception {
		// A fresh server per test means no project or lock carries over between tests.
		server = CMPCloudServer.start();
	}

	@After
	public void stop() {
		server.close();
	}

	/**
	 * Ignores all progress and never reports an interruption, so every push and pull runs to its
	 * end.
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

	/**
	 * A device signed in to the cloud the way the cloud source signs in.
	 */
	private ISession signIn(String device) {
		// The same folder config fills all three constructor slots; the source serves here only to
		// sign in.
		DataSourceCeweMyPhotosConfig.Folder f = new DataSourceCeweMyPhotosConfig.Folder("f", new ArrayList<>(), "");
		DataSourceCeweMyPhotos ds = new DataSourceCeweMyPhotos(new DataSourceCeweMyPhotosConfig(f, f, f));
		// Points the source's API at the local server's discovery URL; the key matches
		// AUTH_API_KEY below.
		ds.setAPIIfNull(new API("key", "7.1.0", server.getDiscoveryUrl()));
		Map<String, String> params = new HashMap<>();
		params.put("AUTH_API_KEY", "key");
		params.put("AUTH_DEVICE_NAME", device);
		// Sign-in runs in a transaction through the DSAuthenticationToken abstraction, and
		// assertOk fails the test if it is refused. Both devices use the same account and differ
		// only in their device name, which the lock test relies on.
		ds.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSAuthenticationToken.class).get()
				.updateRootAuthentication("anna@mail.example", "secret-1", params)).assertOk();
		return ds.getSession().get();
	}

	private Wiz repository(String name) throws IOException {
		// Uses the name as the temp folder name, so calling it twice with one name in a test
		// throws.
		return Wiz.createOrOpen(Options.OptionsBuilder.createDefaultV1().create(), tmp.newFolder(name));
	}

	/**
	 * Writes straight into the master branch's working directory, not through a data source;
	 * mkdirs covers nested paths.
	 */
	private static void write(Wiz wiz, String path, String text) throws IOException {
		File f = new File(wiz.getBranch("master"), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Wiz wiz, String path) throws IOException {
		File f = new File(wiz.getBranch("master"), path);
		// Returns null for a missing file, so absence can be told apart from an empty file.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/**
	 * Type, name and page are written in one Best-isolation transaction; the ifOk chain stops at
	 * the first error, and assertOk then fails the test.
	 */
	private static void save(Project p, String name, String page) {
		p.getData().execute(DataSource.IsolationLevel.Best, t -> Scrapers.writeProjectType(t, "photobook")
				.ifOk(a -> Scrapers.writeProjectName(t, name))
				.ifOk(a -> DS.mkdirs(t, Path.create("pages")))
				.ifOk(a -> DS.writeUTF8(t, PAGE, page))).assertOk();
	}

	private static Wiz wiz(Project p) {
		// Relies on the project's data source being a WIZDataSource; any other source makes the
		// cast throw.
		return ((WIZDataSource) p.getData()).getWiz();
	}

	@Test
	public void projectPushedFromOneDeviceIsPulledOnAnother() throws Exception {
		ISession phone = signIn("phone");
		Project local = Workspaces.fromDirectory(tmp.newFolder("phone")).get().getProjects().create().get();
		save(local, "Holidays", "<page n=\"1\"/>");
		// Creates the remote project on the server; the test relies only on its name and on the id
		// of the returned project.
		CMPRemotePackRepository created = CMPRemotePackRepository.createNew(phone, "Holidays", 1, 2, 1001, "BOOK", "photobook", "{\"id\":\"p1\"}", null).get();
		// The new remote holds nothing yet, so the status list is empty.
		assertTrue(wiz(local).getRemoteStatus(created, false).isEmpty());
		wiz(local).push("master", created, false, MergeStrategy.AUTO_MERGE_OVERWRITE, NO_PROGRESS);
		String cmpId = created.getProject().getId();
		// The push takes the project's lock and releases it again, so the tablet can pull next.
		assertFalse("the push gives the lock back", phone.getProject(cmpId).get().isLocked());

		ISession tablet = signIn("tablet");
		// Same account, so the tablet sees the one project the phone created.
		assertEquals(1, tablet.getProjects().get().size());
		Project copy = Workspaces.fromDirectory(tmp.newFolder("tablet")).get().getProjects().create().get();
		wiz(copy).pull("master", CMPRemotePackRepository.open(tablet, cmpId, null).get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, NO_PROGRESS);
		assertEquals("Holidays", copy.getData().execute(DataSource.IsolationLevel.None, Scrapers::readProjectName).get());
		assertEquals("<page n=\"1\"/>", DS.readUTF8(copy.getData(), PAGE).get().trim());
		// Equal head hashes show that the pull reproduced the phone's commit, not just the same
		// files.
		assertEquals(wiz(local).getHead("master").getHash(), wiz(copy).getHead("master").getHash());

		// the tablet changes the page, the phone meanwhile renames the project: after the pull the phone has both
		DS.writeUTF8(copy.getData(), PAGE, "<page n=\"1\" edited=\"tablet\"/>").assertOk();
		// The tablet's page edit reaches the server, while the phone's rename below stays local.
		wiz(copy).push("master", CMPRemotePackRepository.open(tablet, cmpId, null).get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE, NO_PROGRESS);
		local.getData().execute(DataSource.IsolationLevel.Best, t -> Scrapers.writeProjectName(t, "Summer")).assertOk();
		// Opened anew from the phone's session, so its state reflects the tablet's push.
		CMPRemotePackRepository remote = CMPRemotePackRepository.open(phone, cmpId, null).get();
		assertTrue(wiz(local).getRemoteStatus(remote, false).get(0).isDifferent());
		// The assertions below show that the merge keeps both the remote page edit and the local
		// rename.
		wiz(local).pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, NO_PROGRESS);
		assertEquals("<page n=\"1\" edited=\"tablet\"/>", DS.readUTF8(local.getData(), PAGE).get().trim());
		assertEquals("Summer", local.getData().execute(DataSource.IsolationLevel.None, Scrapers::readProjectName).get());
	}

	@Test
	public void firstPullKeepsTheLocalFilesTheRemoteNeverHad() throws Exception {
		ISession phone = signIn("phone");
		Wiz local = repository("phone");
		write(local, "project.xml", "<project/>");
		CMPRemotePackRepository created = CMPRemotePackRepository.createNew(phone, "Poster", 1, 2, 3001, "POSTER", "poster", "{}", null).get();
		local.push("master", created, false, MergeStrategy.AUTO_MERGE_OVERWRITE, NO_PROGRESS);

		// the tablet has a file of its own, never synced, when it first pulls: the pull adds the remote's and keeps it
		ISession tablet = signIn("tablet");
		Wiz copy = repository("tablet");
		// Written to the working directory only, never committed or pushed.
		write(copy, "notes.txt", "made offline");
		copy.pull("master", CMPRemotePackRepository.open(tablet, created.getProject().getId(), null).get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, NO_PROGRESS);
		assertEquals("<project/>", read(copy, "project.xml"));
		assertEquals("made offline", read(copy, "notes.txt"));
	}

	@Test
	public void lockHeldByAnotherDeviceIsRefused() throws Exception {
		ISession phone = signIn("phone");
		Wiz local = repository("phone");
		write(local, "project.xml", "<project/>");
		CMPRemotePackRepository created = CMPRemotePackRepository.createNew(phone, "Calendar", 1, 2, 2001, "CAL", "calendar", "{}", null).get();
		local.push("master", created, false, MergeStrategy.AUTO_MERGE_OVERWRITE, NO_PROGRESS);
		// The phone takes the lock explicitly after the push released it; lock returns the updated
		// project.
		CMPProject locked = phone.lock(created.getProject()).get();

		ISession tablet = signIn("tablet");
		Wiz copy = repository("tablet");
		CMPRemotePackRepository remote = CMPRemotePackRepository.open(tablet, locked.getId(), null).get();
		try {
			// Refused with LockException because the phone, a different device, holds the lock.
			copy.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, NO_PROGRESS);
			fail("pulled a project locked by another device");
		} catch (LockException expected) {
		}
		write(copy, "project.xml", "<project edited=\"tablet\"/>");
		try {
			copy.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, NO_PROGRESS);
			fail("pushed to a project locked by another device");
		} catch (LockException expected) {
		}
		// The refused push left the remote content unchanged.
		assertEquals("<project/>", readRemote(phone, locked));

		// forced, the tablet takes the lock over
		copy.push("master", remote, true, MergeStrategy.AUTO_MERGE_OVERWRITE, NO_PROGRESS);
		// The forced push wrote the tablet's edit despite the phone's lock.
		assertEquals("<project edited=\"tablet\"/>", readRemote(phone, locked));
	}

	/**
	 * Pulls into a throwaway repository to see what the server holds. It is the one pull that
	 * passes true as its fourth argument, and after the forced push moves the lock to the tablet,
	 * this pull through the phone's session still has to succeed.
	 */
	private String readRemote(ISession session, CMPProject project) throws Exception {
		// nanoTime keeps the folder name unique when a test calls this more than once.
		Wiz check = repository("check" + System.nanoTime());
		check.pull("master", CMPRemotePackRepository.open(session, project.getId(), null).get(), MergeStrategy.AUTO_MERGE_OVERWRITE, true, NO_PROGRESS);
		return read(check, "project.xml");
	}
}
