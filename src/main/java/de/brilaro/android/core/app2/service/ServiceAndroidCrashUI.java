package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.TextRes;

import io.Files;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.services.services.ServiceCrashDataCollector;

/**
 * Reports crashes: the crash is written down by the collector, then the reports collected so far
 * are handed to the submission engine, after asking the user, or silently. Sent reports are
 * deleted.
 */
public class ServiceAndroidCrashUI {

	/**
	 * Sends crash reports somewhere.
	 */
	public interface CrashSubmissionEngine {
		TaskWithProgress<List<Submission>, Float> submit(ServiceCrashDataCollector crashCollector, List<ServiceCrashDataCollector.CrashIncident> incidents);

		/** The user chose not to send the reports: only a short record is sent. */
		TaskWithProgress<String, Float> submitOnIgnored(ServiceCrashDataCollector crashCollector, List<ServiceCrashDataCollector.CrashIncident> incidents);
	}

	/**
	 * One report that was sent, known under the id the receiver gave it.
	 */
	public static class Submission {
		private final String mCrashId;

		public Submission(String crashId) {
			mCrashId = crashId;
		}

		public String getId() {
			return mCrashId;
		}

		@Override
		public String toString() {
			return mCrashId;
		}
	}

	private final Activity mActivity;
	private final Executor mExecutor;
	private final CrashSubmissionEngine mEngine;
	private final ServiceCrashDataCollector mCollector;

	public ServiceAndroidCrashUI(Activity activity, Executor executor, CrashSubmissionEngine engine, ServiceCrashDataCollector collector) {
		mActivity = activity;
		mExecutor = executor;
		mEngine = engine;
		mCollector = collector;
	}

	/**
	 * Writes the crash down and sends all reports without asking.
	 */
	public Task<List<Submission>> submitSilently(Thread thread, Throwable throwable) {
		mCollector.collect(thread, throwable);
		return send();
	}

	/**
	 * Writes the crash down and asks the user whether to send the reports; the task ends with
	 * the reports sent (none when the user declines).
	 */
	public Task<List<Submission>> submit(Context context, Thread thread, Throwable throwable) {
		mCollector.collect(thread, throwable);
		Task.SettableTask<List<Submission>> result = Task.SettableTask.create();
		main.runNow(() -> {
			final boolean[] sending = {false};
			Dlg.buildMessage(context)
					.setTitle(R.string.libwdy1_CrashHandler_exception_occured)
					.setMessage(R.string.libwdy1_CrashHandler_yourReport)
					.addButton(R.string.libwdy1_btn_send, dlg -> {
						sending[0] = true;
						dlg.dismiss();
						sendShowingProgress(context, result);
					})
					.addButton(R.string.libwdy1_btn_close, Dialog::dismiss)
					.setOnDismissListener((dlg, canceled) -> {
						if (!sending[0]) {
							ignore();
							result.set(Result.ok(new ArrayList<>()));
						}
					})
					.create()
					.show();
		});
		return result;
	}

	private void sendShowingProgress(Context context, Task.SettableTask<List<Submission>> result) {
		DialogProgress progress = DialogBuilderFactory.getInstance().newDialogBuilderProgress(context)
				.setMessage(TextRes.from(R.string.libwdy1_CrashHandler_pleaseWait))
				.setIndeterminate(true)
				.setCancelable(false)
				.create()
				.show();
		send().whenDone(std.concurrent.Exec.inMain(), res -> {
			progress.dismiss();
			if (res.isOk()) {
				List<String> ids = new ArrayList<>();
				for (Submission s : res.get()) {
					ids.add(s.getId());
				}
				Dlg.showMessage(context, context.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, String.join(", ", ids)));
			} else {
				Dlg.showMessage(context, R.string.libwdy1_CrashHandler_sendUnsuccesful);
			}
			result.set(res);
			return res;
		});
	}

	/** Sends all reports collected so far; the sent ones are deleted. */
	private Task<List<Submission>> send() {
		Task.SettableTask<List<Submission>> sent = Task.SettableTask.create();
		mExecutor.submit(() -> {
			List<ServiceCrashDataCollector.CrashIncident> incidents = mCollector.getIncidents();
			Result<List<Submission>, AsyncErr> res = mEngine.submit(mCollector, incidents).await();
			if (res.isOk()) {
				delete(incidents);
			}
			sent.set(res);
		});
		return sent;
	}

	/** The user declined: a short record is sent, the reports are dropped. */
	private void ignore() {
		mExecutor.submit(() -> {
			List<ServiceCrashDataCollector.CrashIncident> incidents = mCollector.getIncidents();
			if (mEngine.submitOnIgnored(mCollector, incidents).await().isOk()) {
				delete(incidents);
			}
		});
	}

	private static void delete(List<ServiceCrashDataCollector.CrashIncident> incidents) {
		for (ServiceCrashDataCollector.CrashIncident i : incidents) {
			try {
				i.delete();
			} catch (Files.AccessDeniedException e) {
				// left for the next submission
			}
		}
	}
}
