/*
 * Queues cloud pushes and pulls of projects through ServiceProjects, and both paths must run off
 * the main thread. A push first brings each project's data sources online, then runs the optional
 * pre-upload hook, then calls ServiceProjects.push with the export directory, the ops data and a
 * session with refreshed validity. A pull hands each id straight to ServiceProjects.pull. In both
 * cases the OnJobAddedToQueueRunnable is told about each id in turn, and an InterruptedException
 * ends the whole loop. The static flag needsMobileWarning is shared by every caller of
 * runWithMobileDataCheck.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;
import android.os.Environment;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UtilServiceProjects {
	/**
	 * Process-wide flag that starts true. It is cleared once the user confirms the mobile-data
	 * dialog, so later calls in the same process run without asking again.
	 */
	private static boolean needsMobileWarning = true;

	public static void push(List<String> projectIds, Context context, OnJobAddedToQueueRunnable onJobAddedToQueueRunnable) {
		push(context, projectIds, null, null, onJobAddedToQueueRunnable);
	}

	/**
	 * Optional static hook. pushInternal calls it for each project after the data sources are
	 * online and before ServiceProjects.push. A null value means there is no pre-upload step.
	 */
	static PreUploadRunnable sPrePushRunnable;

	public static void setPrePushRunnnable(PreUploadRunnable r) {
		sPrePushRunnable = r;
	}

	public interface PreUploadRunnable {
		/**
		 * of course this will NOT being called on the main thread.
		 */
		void preUpload(Context context, String id) throws InterruptedException;
	}

	public static void push(final Context context, final List<String> ids, final CMPNewProject.OpsOrderData opsData, final CMPSession session, final OnJobAddedToQueueRunnable onJobAddedToQueueRunnable) {
		// this API MUST NOT lock the main thread
		pushInternal(ids, context, opsData, session, onJobAddedToQueueRunnable);
	}

	public static void pull(Context context, List<String> projectIds, OnJobAddedToQueueRunnable onJobAddedToQueueRunnable) {
		pullInternal(context, projectIds, onJobAddedToQueueRunnable);
	}

	private static void pullInternal(Context context, List<String> projectIds, OnJobAddedToQueueRunnable onJobAddedToQueueRunnable) {
		// Pulling calls ServiceProjects and reports progress from this thread, so callers must
		// already be on a background thread.
		main.assertNotInMain();
		try {
			ServiceProjects serviceProjects = AbsApplicationCewe.getServiceProjects(context);

			for (String projectId : projectIds) {
				// we skip safety checks, because pull means to pull a fresh project from the cloud
				// we put it in cwcloud and thus safe in any case. Appending further stuff and sending it again
				// will not lead to data loss or problems.
				serviceProjects.pull(projectId, AbsApplicationCewe.getAnalytics(context));
				if (onJobAddedToQueueRunnable != null) {
					onJobAddedToQueueRunnable.onJobAddedToQueue(projectId);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt stops the loop, so the ids that follow are neither pulled nor reported.
			// The interrupt flag is set again for the caller.
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public static void runWithMobileDataCheck(Context context, Runnable runnable) {
		// The dialog is shown only when the connection is mobile and the user has not yet
		// confirmed. In every other case the runnable runs at once on the calling thread.
		if (UtilsAndroid.isConnectedMobile(context) && needsMobileWarning) {
			String message = context.getString(R.string.dlg_use_mobile_data_connection);

			// Confirming dismisses the dialog, turns off further warnings and runs the task.
			// Cancel only dismisses, so the runnable never runs. Because setCancelable(false) is
			// set, one of the two buttons has to be pressed.
			Dialog d = Dlg.buildMessage(context).setTitle(R.string.message_title_hint).setMessage(message).addButton(R.string.dialog_result_btn, dialog -> {
				dialog.dismiss();
				needsMobileWarning = false;
				runnable.run();
			}).addButtonCancel(dialog -> dialog.dismiss()).setCancelable(false).create();
			d.show();

		} else {
			runnable.run();
		}
	}

	/**
	 * @param projectIds the project ids
	 * @param context    The context
	 * @param opsData    the CMP ordering data
	 */
	public static void pushInternal(List<String> projectIds, Context context, CMPNewProject.OpsOrderData opsData, CMPSession session, OnJobAddedToQueueRunnable onJobAddedToQueueRunnable) {
		// The steps below bring sources online and may wait for the pre-upload hook, so this must
		// never be called on the main thread.
		main.assertNotInMain();

		try {
			String[] ignoreList;

			// Without a session no data source is left out. With a session the "cwcloud" source is
			// not brought online.
			if (session == null) {
				ignoreList = new String[0];
			} else {
				// any attached session will drop any external dependency, as well
				ignoreList = new String[]{"cwcloud"};
			}

			// Shared by all projects in this call. bringDataSourcesOnline can add to it, and the
			// same list is then passed to each push.
			List<String> bringOnlineList = new ArrayList<>();

			AbsApplicationCewe application = AbsApplicationCewe.getInstance(context);
			boolean ppmToMcfConverterActive = application.getMConfiguration().getPhotoworldConfiguration().isPPM2MCFExportEnabled();
			CWResourcesFactory resources = application.getCeweResources();
			AbsAnalyticsCewe analytics = application.getAnalytics();
			File mcfDirectory;
			// Exported files go to the public Downloads folder only while the management-console
			// feature is on. Otherwise they go to the app cache directory.
			if (ViewManagementConsole.featureSaveMCFInDownloads()) {
				mcfDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			} else {
				mcfDirectory = context.getCacheDir();
			}

			// Worked out once before the loop, so every project pushed in this call uses the same
			// session validity window.
			CMPSession freshSession = rewriteExpirationDate(session);
			XTCIClientData clientData = AbsApplicationCewe.getMXtciService(context).getXTCI().getClientData();
			ServiceProjects serviceProjects = AbsApplicationCewe.getServiceProjects(context);

			for (String projectId : projectIds) {
				// Projects that are not safe to modify are skipped without a push, but
				// onJobAddedToQueue is still called for them below.
				if (serviceProjects.isSafeToModify(projectId)) {
					ConditionalBoolean callbackFlag = new ConditionalBoolean();
					serviceProjects.bringDataSourcesOnline(new Runnable() {
						@Override
						public void run() {
							callbackFlag.set(true);
						}
					}, new Runnable() {
						@Override
						public void run() {
							callbackFlag.set(false);
						}
					}, projectId, context, bringOnlineList, ignoreList);
					// When the flag is not true after the call, the method returns at once. The
					// rest of the ids are then neither pushed nor reported.
					if (!callbackFlag.get()) {
						// NOT CLEAN, but hmm, can only fail when interrupted
						return;
					}

					// The static hook is read once into a local, so a concurrent
					// setPrePushRunnnable cannot change it between the null check and the call.
					PreUploadRunnable prePushRunnable = sPrePushRunnable;
					if (prePushRunnable != null) {
						prePushRunnable.preUpload(context, projectId);
					}

					serviceProjects.push(projectId, analytics, resources, mcfDirectory, ppmToMcfConverterActive, opsData, freshSession, bringOnlineList, clientData);
				}
				if (onJobAddedToQueueRunnable != null) {
					onJobAddedToQueueRunnable.onJobAddedToQueue(projectId);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static CMPNewProject.OpsOrderData getOpsOrderData(DTOrderInformation.CWOrderInfomation customData, String portal) {
		DTOrderInformation.CWOrderInfomation.ProjectData portalInfo = DTOrderInformation.CWOrderInfomation.ProjectData.findProjectData(customData.getProjectData(), portal);
		// Returns null when customData holds no project data for the given portal.
		if (portalInfo == null) {
			return null;
		}
		return new CMPNewProject.OpsOrderData(customData.getOrderId(), portalInfo.sessionToken, portalInfo.orderPositionId);
	}

	/**
	 * Returns a session whose validity period has the same length as the original, restarted five
	 * minutes before now. Example: createdAt 1,000 and validUntil 3,601,000 give a duration of
	 * 3,600,000. With now at 10,000,000, createdAt becomes 9,700,000 and validUntil becomes
	 * 13,300,000. A null session gives null.
	 */
	protected static CMPSession rewriteExpirationDate(CMPSession session) {
		if (session == null) {
			return null;
		}

		// Both timestamps are written into the JSON returned by getRawJSON, and a new CMPSession
		// is then built from it.
		JSONObject json = session.getRawJSON();
		// copy timeframe from old to new
		long duration = session.getSession().getValidUntil() - session.getSession().getCreatedAt();

		// go back five minutes to avoid weak clock drifts
		long nowD3 = System.currentTimeMillis() - (TimeUnit.MINUTES.toMillis(5));
		json.put("validUntil", duration + nowD3);
		json.put("createdAt", nowD3);
		return new CMPSession(json);
	}

	public interface OnJobAddedToQueueRunnable {
		void onJobAddedToQueue(String id);
	}

}
