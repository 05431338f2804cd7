/*
 * Shows a project stored in the cloud. Each populate call starts a new background load of the
 * teaser image for the remote id. The remote id is the first segment of the model DTO's id, and it
 * serves as the primary id; the id list holds both the local and the remote id. The context menu
 * offers a download when the cloud source was last known to be online, and it always offers
 * delete. Static helpers pull a project behind a mobile-data check and load a preview bitmap
 * synchronously, turning error results into exceptions.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ProcessingException;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ViewProjectRemote extends ViewProject {
	/**
	 * Starts as a settable task so that the first interrupt in loadTeaserImageWithoutCache has a
	 * task to act on. It is replaced, under the lock on this, on every reload.
	 */
	Task<Bitmap> mLoadTask = Task.SettableTask.create();

	public ViewProjectRemote(Context context,
							 AbsAnalyticsCewe analyticsCewe,
							 ServiceProjects projects,
							 ProjectsDataSet set) {
		super(context, analyticsCewe, projects, set);

	}

	@Override
	protected void populateView() {
		super.populateView();
		// The reload runs after super has bound the model, because the loader reads the model DTO
		// through getModelDTO.
		loadTeaserImageWithoutCache(getRemoteProjectId());
	}

	@Override
	protected void populateView(String projectId) {
		super.populateView(projectId);
		loadTeaserImageWithoutCache(getRemoteProjectId());
	}

	/**
	 * Returns null when no model or DTO is bound. Otherwise assertOk requires the DTO to carry a
	 * DTId, and the first segment of that id is taken as the remote project id.
	 */
	protected String getRemoteProjectId() {
		if (getModel() == null) {
			return null;
		}
		if (getModel().getDTO() == null) {
			return null;
		}
		Result<Id, DSErr> idResult = getModel().getDTO().get(DTId.class);
		idResult.assertOk();
		return idResult.get().getSegment(0);
	}

	@Override
	protected String getPrimaryProjectId() {
		return getRemoteProjectId();
	}

	@Override
	protected List<String> getProjectIds() {
		// Sized for the local and the remote id. The remote entry is null while no model or DTO is
		// bound.
		List<String> ids = new ArrayList<>(2);
		ids.add(getProjectId());
		ids.add(getRemoteProjectId());
		return ids;
	}

	@Override
	protected void onOpenMenu(PopupMenu menu) {
		super.onOpenMenu(menu);
		// get() is called without a presence check, so this menu needs the cloud source to be
		// registered. An absent or false online value hides the download entry, while delete is
		// added in every case.
		ISourceManager.ISource cwCloudsource = SM.get().getSourceBySourceId("SourceCWCloud").get();
		Optional<Boolean> onlineLastKnown = cwCloudsource.isOnlineLastKnown();
		if (onlineLastKnown.isPresent() && onlineLastKnown.get()) {
			menu.getMenu().add(R.string.online_projects_download)
				.setOnMenuItemClickListener(item -> {
					onClickDownload(getContext(), getServiceProjects(), getAnalytics(), getPrimaryProjectId());
					return true;
				});
		}
		menu.getMenu().add(R.string.editor_contextmenu_delete)
			.setOnMenuItemClickListener(item -> {
				onDelete(true);
				return true;
			});
	}

	/**
	 * Hands the pull of projectId to runWithMobileDataCheck as a callback instead of pulling
	 * directly.
	 */
	public static void onClickDownload(Context ctx, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics, String projectId) {
		UtilServiceProjects.runWithMobileDataCheck(ctx, () ->
			serviceProjects.pull(projectId, analytics));
	}

	/**
	 * The flag ab is passed to loadProjectPreviewOrError and read later on the main thread: set
	 * means FIT_CENTER, unset means CENTER.
	 */
	private void loadTeaserImageWithoutCache(String projectId) {
		AtomicBoolean ab = new AtomicBoolean();
		// Interrupting the old task and creating the new one under the same lock keeps only the
		// newest load current. An interrupted load ends as an AsyncErr of type Interrupted, not as
		// a thrown exception.
		synchronized (this) {
			mLoadTask.interrupt();
			mLoadTask = std.concurrent.Task.create(Exec.inBackground(), () -> {

				try {
					return Result.ok(ViewProjectDetails.loadProjectPreviewOrError(getContext(), getModelDTO(), getServiceProjects(), mImagePreviewSize, mImagePreviewSize
							, getImageMissingRes(), ab));

				} catch (InterruptedException e) {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
				}

			});

			// Completion runs on the main thread because it touches the ImageView. Any error
			// result, including an interruption, clears the preview bitmap.
			mLoadTask.whenDone(Exec.inMain(), task -> {
				if (task.isOk()) {
					if (ab.get()) {
						getImagePreview().setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else {
						getImagePreview().setScaleType(ImageView.ScaleType.CENTER);
					}
					getImagePreview().setImageBitmap(task.get());
				} else {
					getImagePreview().setImageBitmap(null);
				}
				return task;
			});
		}
	}

	/**
	 * Fetches the remote project, stops with InterruptedException if the thread was interrupted
	 * after that fetch, then asks CMP for the preview and decodes its stream into an IBitmap.
	 * DSErr results are rethrown as Err exceptions, and a ProcessingException is wrapped in a
	 * RuntimeException.
	 */
	public static IBitmap loadPreview(ServiceProjects serviceProjects, String projectId) throws Err.ErrException, InterruptedException {
		Result<CMPProject, DSErr> projectResult = serviceProjects.getRemoteProject(projectId);
		if (projectResult.hasErr()) {
			throw projectResult.getErr().asException();
		}
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		Result<? extends Result<IBitmap, ?>, DSErr> previewResult;
		try {
			previewResult = serviceProjects.getCMP().
				getPreview(projectResult.get(), is -> Result.ok(UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), is)));
		} catch (ProcessingException e) {
			throw new RuntimeException(e);
		}
		if (previewResult.hasErr()) {
			throw previewResult.getErr().asException();
		}

		// The outer get unwraps the DSErr result; the inner get takes the bitmap from the
		// Result.ok built in the decoder callback.
		return previewResult.get().get();
	}

}
