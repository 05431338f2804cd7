package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.os.Environment;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.File;
import java.io.IOException;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.services.Services;

/**
 * Tools for the service: sending a project that does not open to the maker with a crash report.
 */
public class ManagementTools {
	private final UIController mController;

	public ManagementTools(UIController controller) {
		mController = controller;
	}

	/**
	 * Exports the project with its whole history (raw CWX) into the exported-projects folder, which
	 * the crash report collects, and sends a crash report silently.
	 */
	public void prepareProjectDirsZipForCrashReport(String projectId) throws IOException {
		final File dir = new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder());
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		final File file = new File(dir, projectId + ".rcwx");
		final Result<None, DSErr> res = mController.getWorkspace().exportRCWX(projectId, file);
		if (res.hasErr()) {
			throw new IOException("exporting project " + projectId + " failed", res.getErr().asException());
		}
		final RuntimeException report = new RuntimeException("damaged project " + projectId + " sent by the customer");
		Services.runOnce(mController, ServiceAndroidCrashUI.class, ui -> ui.submitSilently(Thread.currentThread(), report));
	}
}
