/*
 * Checks that ServiceAndroidCrashUI.submitSilently stores the new crash and hands every stored
 * incident to its CrashSubmissionEngine. Receiver plays the engine and numbers the incidents as it
 * sees them. With one earlier incident and the new one, the ids run crash-1 and crash-2, and the
 * collector holds no incidents afterwards.
 */
package de.brilaro.android.core.app2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.services.services.ServiceCrashDataCollector;
import std.services.services.ServiceCrashHandler;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndroidCrashUITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A receiver of reports that numbers what it gets. */
	static class Receiver implements ServiceAndroidCrashUI.CrashSubmissionEngine {
		/**
		 * Directory names of the incidents, in the order submitted. Its size gives each submission
		 * its number.
		 */
		final List<String> received = new ArrayList<>();

		@Override
		public TaskWithProgress<List<ServiceAndroidCrashUI.Submission>, Float> submit(ServiceCrashDataCollector c, List<ServiceCrashDataCollector.CrashIncident> incidents) {
			return TaskWithProgress.create(Exec.inBackground(), Float.class, p -> {
				List<ServiceAndroidCrashUI.Submission> res = new ArrayList<>();
				for (ServiceCrashDataCollector.CrashIncident i : incidents) {
					received.add(i.getDirectory().getName());
					// The id is taken after the add, so the first incident gets crash-1.
					res.add(new ServiceAndroidCrashUI.Submission("crash-" + received.size()));
				}
				return Result.ok(res);
			});
		}

		@Override
		public TaskWithProgress<String, Float> submitOnIgnored(ServiceCrashDataCollector c, List<ServiceCrashDataCollector.CrashIncident> incidents) {
			// Ignored crashes are not tested here, so this path simply succeeds with a fixed
			// string.
			return TaskWithProgress.create(Exec.inBackground(), Float.class, p -> Result.ok("ignored"));
		}
	}

	@Test
	public void silentSubmissionSendsAllReportsAndDeletesThem() throws Exception {
		File dir = tmp.newFolder("crashes");
		ServiceCrashHandler handler = new ServiceCrashHandler();
		// No DataCollector is given, so each incident holds only its 0_throwable directory.
		ServiceCrashDataCollector collector = new ServiceCrashDataCollector(dir, handler);
		// a crash written down earlier, not yet sent
		collector.collect(Thread.currentThread(), new IllegalStateException("earlier"));
		Receiver receiver = new Receiver();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ServiceAndroidCrashUI ui = new ServiceAndroidCrashUI(activity, Exec.inBackground(), receiver, collector);

		Result<List<ServiceAndroidCrashUI.Submission>, AsyncErr> res = ui.submitSilently(Thread.currentThread(), new RuntimeException("now")).await();
		assertTrue(res.isOk());
		assertEquals(2, res.get().size());
		assertEquals("crash-2", res.get().get(1).getId());
		assertTrue(collector.getIncidents().isEmpty());
		// Puts back the default uncaught exception handler that the constructor replaced.
		handler.destroy();
	}
}
