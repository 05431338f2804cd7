package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.File;

import std.services.ServiceContainerHolder;
import std.services.Services;
import std.services.services.ServiceCrashDataCollector;

/**
 * Headless fragment of each activity. The native signal handler writes its log into the checker
 * file; a non-empty file at start means the previous run ended in a native crash, which is then
 * reported through the crash collector (whose signal collector copies and deletes the file).
 */
public class NativeCrashChecker extends Fragment {

	// the same name the application hands to the signal Tracer
	public static final String CHECKER_FILE = "signal.log";

	public static File getCheckerFile(Context context) {
		return new File(context.getFilesDir(), CHECKER_FILE);
	}

	public static void deleteCheckerFile(Context context) {
		File file = getCheckerFile(context);
		if (file.exists() && !file.delete()) {
			throw new IllegalStateException("could not delete " + file);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context app = requireContext().getApplicationContext();
		if (getCheckerFile(app).length() > 0 && app instanceof ServiceContainerHolder) {
			Services.runOnce((ServiceContainerHolder) app, ServiceCrashDataCollector.class,
					collector -> collector.collect(null, new IllegalStateException("native crash in the previous run")));
		}
	}
}
