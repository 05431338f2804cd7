/*
 * Checks that selecting a folder adds only the files directly inside it, and that deselecting the
 * folder takes back only those files. The test writes a small tree into a temporary folder and
 * reaches it through the explorer source of the source manager. It then drives a FileSelection
 * whose tasks run in the background and report back on the main looper. The done helper turns each
 * returned task into its value, and the id helper turns a file into the id that the local
 * file-system data source gives it.
 */
package de.brilaro.android.fileselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls at most 500 times, idling the main looper and then sleeping 10 ms each round, so tasks
	 * posted to the main executor get to run. That gives the task roughly 5 seconds before its
	 * result is awaited and must be Ok. The message shows the result when it is not.
	 */
	private static <T> T done(Task<T> task) throws InterruptedException {
		for (int i = 0; i < 500 && !task.isDone(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Result<T, AsyncErr> res = task.await();
		assertTrue(String.valueOf(res), res.isOk());
		return res.get();
	}

	private static Id id(DataSource ds, File file) {
		// Drops the leading slash and splits on the rest, so /tmp/x/photos becomes the segments
		// tmp, x, photos; the entry found there yields its DTId.
		return DS.get(ds, Path.create(file.getAbsolutePath().substring(1).split("/"))).get().get(DTId.class).get();
	}

	@Test
	public void selectingAFolderSelectsItsFilesNotItsSubfolders() throws Exception {
		File root = tmp.newFolder("photos");
		new File(root, "trip").mkdirs();
		for (String name : new String[]{"a.jpg", "b.jpg", "trip/c.jpg"}) {
			Files.write(new File(root, name).toPath(), new byte[]{1, 2, 3});
		}
		// the device's folders come in through the explorer source, as the photo pickers have them
		ISourceManager sm;
		// get() throws IllegalStateException until the manager has been initialised, so an
		// instance left by an earlier test in the same run is reused.
		try {
			sm = SourceManager.get();
		} catch (IllegalStateException notYet) {
			sm = SourceManager.init();
		}
		// Runs the source setup on a separate thread; the join makes sure the explorer source is
		// registered before it is read below.
		Thread init = new Thread(() -> UtilSourceManagerInit.initSourceManager(RuntimeEnvironment.getApplication(), List.of("SourceExplorer")));
		init.start();
		init.join();
		// Ids from ds are only comparable with what the selection resolves if the explorer source
		// is backed by the same local file-system data source.
		assertEquals(VFS.ID_LOCAL_FS, sm.getSourceBySourceId("SourceExplorer").get().getDataSource().getId());
		DataSource ds = SM.getDSP().getDataSource(VFS.ID_LOCAL_FS).get();
		FileSelection selection = new FileSelection(SM.getDSP(), Exec.inBackground(), Exec.inMain());

		// The trip folder and trip/c.jpg are left out, so only the two top-level files come back
		// as newly added.
		List<DTOContainer> added = done(selection.select(id(ds, root)));
		Set<Id> expected = new HashSet<>(List.of(id(ds, new File(root, "a.jpg")), id(ds, new File(root, "b.jpg"))));
		assertEquals(2, added.size());
		assertEquals(expected, selection.getSelectedFiles());

		// a file of the subfolder on its own
		done(selection.select(id(ds, new File(root, "trip/c.jpg"))));
		// The two files from the folder plus c.jpg, picked on its own.
		assertEquals(3, selection.getCountSelectedFiles());
		assertTrue(selection.has(id(ds, new File(root, "trip/c.jpg"))));

		// deselecting the folder takes back its files only
		List<DTOContainer> removed = done(selection.deselect(id(ds, root)));
		// Only a.jpg and b.jpg go; c.jpg stays because it was selected by itself and not through
		// the folder.
		assertEquals(2, removed.size());
		assertEquals(Set.of(id(ds, new File(root, "trip/c.jpg"))), selection.getSelectedFiles());
		assertFalse(selection.has(id(ds, new File(root, "a.jpg"))));
	}
}
