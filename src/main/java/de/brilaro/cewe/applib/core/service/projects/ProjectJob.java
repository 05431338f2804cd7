package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;

import java.util.UUID;

import std.Optional;
import std.concurrent.Progress;
import std.datasource.DataSourcePool;

/**
 * A job of the ServiceProjects queue on one project (a local project id, or a cloud id for a
 * pull). It tells the project's listeners (ServiceProjectProgress, broadcast per project) its
 * status and progress, can be canceled, and is kept as JSON (toJson/parse) so that queued and
 * failed jobs survive a restart.
 */
public abstract class ProjectJob {

	/**
	 * How the photos a project uses are kept once it is online: on the device, addressed by their
	 * hash (the "hr" data source), or by their cloud ids.
	 */
	public enum OnlineResourceMode {
		LOCAL_STYLE,
		CLOUD_STYLE
	}

	private final ServiceProjects mService;
	private final String mJobId;
	private final String mProjectId;
	private volatile boolean mCanceled;
	private boolean mForceLock;
	private final Progress<Float> mProgressContext = new Progress<Float>() {
		@Override
		public void publishProgress(Float value) {
			bus().onProgress(getProjectId(), getKind(), value);
		}

		@Override
		public boolean isInterrupted() {
			return mCanceled || Thread.currentThread().isInterrupted();
		}
	};

	protected ProjectJob(ServiceProjects service, String projectId) {
		this(service, UUID.randomUUID().toString(), projectId);
	}

	protected ProjectJob(ServiceProjects service, String jobId, String projectId) {
		mService = service;
		mJobId = jobId;
		mProjectId = projectId;
	}

	/**
	 * The job of the JSON that toJson wrote, none for JSON of no known job.
	 */
	static Optional<? extends ProjectJob> parse(ServiceProjects ps, JSONObject obj) {
		Optional<? extends ProjectJob> job = ProjectJobPush.parse(ps, obj);
		if (!job.isPresent()) {
			job = ProjectJobPull.parse(ps, obj);
		}
		if (!job.isPresent()) {
			job = ProjectJobRename.parse(ps, obj);
		}
		if (!job.isPresent()) {
			job = ProjectJobRestore.parse(ps, obj);
		}
		if (!job.isPresent()) {
			job = ProjectJobDelete.parse(ps, obj);
		}
		if (!job.isPresent()) {
			job = ProjectJobClone.parse(ps, obj);
		}
		if (!job.isPresent()) {
			job = ProjectJobExport.parse(ps, obj);
		}
		if (!job.isPresent()) {
			job = ProjectJobImportAll.parse(ps, obj);
		}
		return job;
	}

	public abstract void process() throws ProcessingException;

	public abstract QueueJobKind getKind();

	/**
	 * The job as JSON with at least "type" (the kind) and "id" (the job id); null for a job that is
	 * not kept.
	 */
	abstract JSONObject toJson();

	public String getJobId() {
		return mJobId;
	}

	/**
	 * The project the job works on.
	 */
	public String getProjectId() {
		return mProjectId;
	}

	ServiceProjects getService() {
		return mService;
	}

	CWWorkspace getWorkspace() {
		return mService.getWorkspace();
	}

	DataSourcePool getPool() {
		return mService.getPool();
	}

	CWResources getCwResources() {
		return mService.getCwResources();
	}

	int getKeyaccount() {
		return mService.getKeyaccount();
	}

	/**
	 * The cloud session the job works with.
	 */
	ISession getCMP() throws ProcessingException {
		return mService.getCMP();
	}

	/**
	 * Removes the cloud lock of the project (someone else's too): the lock is taken over first, then
	 * given up.
	 */
	void deleteLock(String cmpId) throws ProcessingException {
		ISession cmp = getCMP();
		CMPProject project = cmp.getProject(cmpId).getOrThrow(e -> new ProcessingException("no cloud project " + cmpId, e.asException()));
		CMPProject locked = cmp.forceLock(project).getOrThrow(e -> new ProcessingException("cannot lock the cloud project " + cmpId, e.asException()));
		cmp.deleteLock(locked).getOrThrow(e -> new ProcessingException("cannot unlock the cloud project " + cmpId, e.asException()));
	}

	/**
	 * The data source of the photos kept by their hash ("hr").
	 */
	DataSourceHashResources getHashResources() throws ProcessingException {
		DataSourceHashResources hr = (DataSourceHashResources) getPool().getDataSource(DataSourceHashResources.ID).asNullable();
		if (hr == null) {
			throw new ProcessingException("the hash resources are not available");
		}
		return hr;
	}

	/**
	 * Local style while the hash resources are at hand, else the cloud ids are used.
	 */
	OnlineResourceMode getOnlineResourceMode() {
		return getPool().getDataSource(DataSourceHashResources.ID).isPresent() ? OnlineResourceMode.LOCAL_STYLE : OnlineResourceMode.CLOUD_STYLE;
	}

	/**
	 * Whether the job takes the project's cloud lock over when someone else holds it.
	 */
	boolean isForceLock() {
		return mForceLock;
	}

	void setForceLock(boolean forceLock) {
		mForceLock = forceLock;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public void setCanceled(boolean canceled) {
		mCanceled = canceled;
	}

	/**
	 * Ends the job (by a ProcessingException) once it has been canceled; jobs call it before each
	 * step that changes something.
	 */
	void waitOrCancel() throws ProcessingException {
		if (mCanceled) {
			throw new ProcessingException("job " + mJobId + " has been canceled");
		}
	}

	/**
	 * Publishes the job's progress (0..1) to the project's listeners; interrupted once canceled.
	 */
	public Progress<Float> getProgressContext() {
		return mProgressContext;
	}

	private ServiceProjectProgress bus() {
		return mService.getBroadcastBus(getProjectId());
	}

	void notifyWait() {
		bus().onStatusChanged(getProjectId(), getKind(), QueueJobStatus.WAITING);
	}

	void notifyProcessing() {
		bus().onStatusChanged(getProjectId(), getKind(), QueueJobStatus.PROCESSING);
	}

	void notifySuccess() {
		bus().onStatusChanged(getProjectId(), getKind(), QueueJobStatus.SUCCESS);
	}

	void notifyCancel() {
		bus().onStatusChanged(getProjectId(), getKind(), QueueJobStatus.CANCELLED);
	}

	void notifyFail(Throwable e) {
		bus().onStatusChanged(getProjectId(), getKind(), QueueJobStatus.FAILED);
	}

	@Override
	public String toString() {
		return getKind() + " " + mProjectId + " (" + mJobId + ")";
	}
}
