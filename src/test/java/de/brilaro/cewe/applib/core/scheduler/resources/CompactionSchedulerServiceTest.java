/*
 * Checks that CompactionSchedulerService's job removes an empty folder under the Wiz master branch
 * and clears the defragmentation recommendation. It also checks that the app's start scheduled the
 * job with a 24-hour interval and ran its one-time update cleanups, which leave marker files. The
 * job is started directly, and its end is read from the service's shadow.
 */
package de.brilaro.cewe.applib.core.scheduler.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;

import com.brilaro.wiz.Wiz;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CompactionSchedulerServiceTest extends AppStart {

	@Test
	public void dailyJobCompactsTheResources() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(sXtci);
		// Fetched on a thread of its own while RunningApp idles the main looper, so work the app's
		// start posts to main can run meanwhile.
		Wiz wiz = RunningApp.offMain(() -> AbsApplicationCewe.getInstance(app).getCeweResources().getResources().getWiz());
		// a folder that removed entries left empty
		File left = new File(wiz.getBranch("master"), "removed/entry");
		assertTrue(left.mkdirs());
		// Precondition: the empty folder must make compaction recommended, or the later false
		// would prove nothing.
		assertTrue(wiz.getFragmentation().isDefragmentationRecommended());

		CompactionSchedulerService service = Robolectric.buildService(CompactionSchedulerService.class).create().get();
		// Returning true means the job goes on after onStartJob returns, so the test must wait for
		// it to finish.
		assertTrue(service.onStartJob(null));
		// Polls on another thread so the main looper keeps running while the job finishes.
		RunningApp.offMain(() -> {
			while (!shadowOf(service).getIsJobFinished()) {
				Thread.sleep(100);
			}
			return true;
		});

		assertFalse(wiz.getFragmentation().isDefragmentationRecommended());
		// Not only removed/entry but its now-empty parent removed is gone.
		assertFalse(left.getParentFile().exists());
		// the setup module scheduled it daily
		assertEquals(24 * 60 * 60 * 1000L, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getIntervalMillis());
		// the cleanups after an app update ran once at the start
		assertTrue(new File(app.getFilesDir(), "cart_cleared.newspinelogo").exists());
		assertTrue(new File(app.getFilesDir(), "clear_cache.fixCachedImageSize").exists());
	}
}
