/*
 * Uploads one local project to the remote project service as a queued job, and can restore that
 * job from JSON. process loads the index entry and the model, makes sure a remote repository is
 * linked, and estimates which pack files and photo resources must be sent. It then uploads missing
 * photos, rewrites resource ids in the model, saves it, pushes the repository, refreshes previews
 * and, for books with export enabled, uploads an MCF file. The byte counters shared by
 * initTransferProgress, the stream wrapper and the push and download callbacks produce one
 * progress fraction. Each remote change runs between forceLock and a deleteLock in a finally
 * block.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.graphics.Color;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Repack;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.compat.UploadOnlySession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.cmp2.projects.previews.CMPPreview;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWProjectPPMPreviews;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.wdyppm.v1.previews.PreviewElement;
import de.brilaro.cewe.wdyppm.v1.previews.ProductPreview;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ArticleOrderTxtLines;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.html.Alignment;
import de.brilaro.html.Unit;
import de.brilaro.ppmconverter.AreaHtmlExportData;
import de.brilaro.ppmconverter.PPMConverter;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;
import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.implementations.DataSourceCache;

/**
 * getKind reports PUSH, and parse accepts only JSON whose type field holds that kind's name, so a
 * stored job comes back as the same class.
 */
class ProjectJobPush extends ProjectJob {

	/**
	 * Title, format, version and content type sent with the MCF upload; mcfPush also looks for a
	 * remote file titled MCF_FILE_NAME to decide between replacing it and uploading a new one.
	 */
	private static String MCF_VERSION = "6.3.1";
	private static String MCF_CONTENT_TYPE = "text/xml";
	private static String MCF_FORMAT = "mcf-file";
	private static String MCF_FILE_NAME = "mcf-file-postUpload";
	private AbsAnalyticsCewe mAnalyticsCewe;

	/**
	 * Passed to most remote calls; createNew may replace it with a copy that carries the current
	 * XTCI token, or set it to null when creation succeeds only without order data.
	 */
	private CMPNewProject.OpsOrderData opsOrderData;
	private ServiceProjects parent;
	private CWResourcesFactory cwResources;

	private float mLastProgress = 0f;
	/**
	 * Set by mcfPush before the export starts and read by uploadFile, which the converter calls
	 * back, to fetch and lock the same remote project.
	 */
	private String androidCMPProjectId;

	/**
	 * Only the full constructor sets this; jobs built by the other constructors, including those
	 * restored by parse, keep false, so mcfPush returns before exporting.
	 */
	private boolean shouldExport;
	/**
	 * The MCF export needs this and mXTCIVersionName: mcfPush fails when the id is -1 or the name
	 * is null. toJson persists both.
	 */
	private int mXTCIClientId;
	private String mXTCIVersionName;
	/**
	 * Export working directory; mcfPush creates it and deletes it in its finally block unless the
	 * downloads feature of the management console is on.
	 */
	private File mcfPath;
	/**
	 * Session cache filled on the first getCMP call and reused by every later call in this job.
	 */
	private ISession mSession;

	/* Keys to write to disk */
	private static final String _KEY_XTCI_CLIENT_ID = "xtci_client_id";
	/**
	 * JSON keys for the persisted job. parse reads the XTCI id and version, the local project id
	 * and the job id with getInt and getString, and reads the other keys with opt getters, so they
	 * may be absent.
	 */
	private static final String _KEY_XTCI_VERSION_NAME = "xtci_version";
	private static final String _KEY_LOCAL_PROJECT_ID = "localId";
	private static final String _KEY_OPS_ORDER_DATA = "opsOrderData";
	private static final String _KEY_REQUIRED_SOURCES = "requiredSources";
	private static final String _KEY_UPLOAD_SESSION = "uploadSession";
	/**
	 * Data sources that need a login. estimateDataTransfer adds sources whose authentication was
	 * denied, toJson persists them, and bringRequiredSourcesOnline asks for them.
	 */
	private Collection<String> requiredSources;

	/* Keys to use with parse/toJson */
	private static final String _KEY_JOB_TYPE = "type";
	private static final String _KEY_JOB_ID = "id";
	/**
	 * Kept only when upload-only. getCMP sets it to null once its validity time has passed, and
	 * from then on isUploadOnlySession returns false.
	 */
	private CMPSession uploadSession;

	/**
	 * Lightweight constructor: no resources factory, export directory or XTCI data, so the XTCI id
	 * stays 0 and the version name stays null.
	 */
	ProjectJobPush(ServiceProjects parent, String projectId, AbsAnalyticsCewe analyticsCewe, CMPNewProject.OpsOrderData opsOrderData, CMPSession uploadSession) {
		super(parent, projectId);
		mAnalyticsCewe = analyticsCewe;
		this.opsOrderData = opsOrderData;
		this.parent = parent;
		//only upload-only sessions are kept
		if (uploadSession != null && uploadSession.getSession().isUploadOnly()) {
			this.uploadSession = uploadSession;
		}
	}

	/**
	 * The version name is normalised by parsing the client version with CWVersion and keeping only
	 * its number. The export directory name joins the project id and the job id, e.g. project "p1"
	 * with job "j7" gives "exportp1-j7".
	 */
	ProjectJobPush(ServiceProjects parent, String projectId, AbsAnalyticsCewe analyticsCewe, CWResourcesFactory cwResources, File parentDir, boolean shouldExport, CMPNewProject.OpsOrderData opsOrderData, CMPSession uploadSession, Collection<String> requiredSources, XTCIClientData xtciClientData) {
		super(parent, projectId);
		mAnalyticsCewe = analyticsCewe;
		this.cwResources = cwResources;
		this.mXTCIClientId = xtciClientData.getClientId();
		this.mXTCIVersionName = CWVersion.parse(xtciClientData.getClientVersion()).getNumber().toString();
		this.mcfPath = new File(parentDir, "export" + projectId + "-" + getJobId()); // hope they dont
		// clash
		this.shouldExport = shouldExport;
		this.opsOrderData = opsOrderData;
		this.parent = parent;

		//only upload-only sessions are kept
		if (uploadSession != null && uploadSession.getSession().isUploadOnly()) {
			this.uploadSession = uploadSession;
		}

		this.requiredSources = requiredSources;
	}


	/**
	 * Used by parse to rebuild a stored job with its original job id. No resources factory or
	 * export directory is restored.
	 */
	private ProjectJobPush(ServiceProjects parent, String jobId, String projectId, int xtciClientId, String androidVersionName, CMPNewProject.OpsOrderData opsOrderData, CMPSession uploadSession, Collection<String> requiredSources) {
		super(parent, jobId, projectId);
		this.opsOrderData = opsOrderData;
		this.parent = parent;
		this.requiredSources = requiredSources;
		mXTCIClientId = xtciClientId;
		mXTCIVersionName = androidVersionName;
		//only upload-only sessions are kept
		if (uploadSession != null && uploadSession.getSession().isUploadOnly()) {
			this.uploadSession = uploadSession;
		}
	}

	/**
	 * Returns none for any other job type. Required keys are read with throwing getters, so a PUSH
	 * entry missing one of them fails here rather than yielding a partial job.
	 */
	static Optional<ProjectJobPush> parse(ServiceProjects parent, JSONObject json) {
		if (!json.optString(_KEY_JOB_TYPE, "").equals(QueueJobKind.PUSH.name())) {
			return Optional.none();
		}
		JSONObject opsOrderDataJson = json.optJSONObject(_KEY_OPS_ORDER_DATA);
		JSONObject uploadSessionJson = json.optJSONObject(_KEY_UPLOAD_SESSION);
		JSONArray requiredSourcesJson = json.optJSONArray(_KEY_REQUIRED_SOURCES);
		List<String> requiredSources = null;
		if (requiredSourcesJson != null) {
			requiredSources = new ArrayList<>(requiredSourcesJson.length());
			for (int i = 0; i < requiredSourcesJson.length(); i++) {
				requiredSources.add(requiredSourcesJson.getString(i));
			}
		}
		// The stored raw session JSON is turned back into a session; the constructor then drops it
		// again unless it is upload-only.
		CMPSession uploadSession = uploadSessionJson != null ? new CMPSession(uploadSessionJson) : null;
		ProjectJobPush job = new ProjectJobPush(parent, json.getString(_KEY_JOB_ID), json.getString(_KEY_LOCAL_PROJECT_ID), json.getInt(_KEY_XTCI_CLIENT_ID), json.getString(_KEY_XTCI_VERSION_NAME), CMPNewProject.OpsOrderData.fromJson(opsOrderDataJson), uploadSession, requiredSources);
		// The force-lock flag defaults to false when the key is absent.
		job.setForceLock(json.optBoolean("forceLock", false));
		return Optional.some(job);
	}

	@Override
	JSONObject toJson() {
		JSONObject object = new JSONObject();
		object.put(_KEY_JOB_TYPE, getKind().name());
		object.put(_KEY_LOCAL_PROJECT_ID, getProjectId());
		object.put(_KEY_JOB_ID, getJobId());
		object.put(_KEY_XTCI_CLIENT_ID, mXTCIClientId);
		object.put(_KEY_XTCI_VERSION_NAME, mXTCIVersionName);
		if (opsOrderData != null) {
			object.put(_KEY_OPS_ORDER_DATA, opsOrderData.toJson());
		}
		if (uploadSession != null) {
			object.put(_KEY_UPLOAD_SESSION, uploadSession.getRawJSON());
		}
		if (requiredSources != null) {
			JSONArray array = new JSONArray();
			for (String source : requiredSources) {
				array.put(source);
			}

			object.put(_KEY_REQUIRED_SOURCES, array);
		}
		return object;
	}

	@Override
	public void process() throws ProcessingException {
		waitOrCancel();
		long start = System.currentTimeMillis();
		try {
			Result<DataSource, DSErr> indexSource = getWorkspace().getIndex();
			if (indexSource.hasErr()) {
				throw new ProcessingException("the index cannot be loaded", indexSource.getErr().asException());
			}
			// The index entry supplies the remote project id, the display name, the articles and
			// the meta info for the steps that follow.
			DTO indexEntry = DS.get(indexSource.get(), Id.create(indexSource.get().getId(), getProjectId())).getOrThrow(dsErr -> {
				return new ProcessingException("the project '" + getProjectId() + "' does not exist in index", dsErr.asException());
			});

			try {
				// The raw cast lets the workspace's load result be treated as a CWProject result.
				Result<CWProject, DSErr> loadResult = (Result) getWorkspace().load(getProjectId());
				if (loadResult.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
					pushIncompatibleProject(indexEntry);
				} else {
					CWProject model = loadResult.getOrThrow(dsErr -> new ProcessingException("failed load project", dsErr.asException()));
					if (ProjectSpecifics.convertToSupportedArticles(parent.getContext(), model)) {
						//a new version has been saved, reload the indexEntry to refresh the revision and hash code
						indexEntry = DS.get(indexSource.get(), Id.create(indexSource.get().getId(), getProjectId())).getOrThrow(dsErr -> {
							return new ProcessingException("the project '" + getProjectId() + "' does not exist in index", dsErr.asException());
						});
					}

					ProjectResourceAccess projectResourceAccess = UtilProjectJob.getResourceAccess(model);
					// When no resource access can be obtained, nothing is pushed and the job ends
					// without an error.
					if (projectResourceAccess != null) {
						pushProject(indexEntry, model, projectResourceAccess);
					}
				}
			} catch (LockException e) {
				// With force-lock, the remote lock is deleted and process runs again from the
				// start, so the index and model are loaded again. Without a remote id there is no
				// lock to delete and the retry happens directly.
				if (isForceLock()) {
					String projectId = indexEntry.get(DTRemoteProjectId.class, null);
					if (projectId != null) {
						deleteLock(projectId);
					} else {// a new project cannot have a remoteProjectId, so there is no lock to remove
						LoggerFactory.getLogger(getClass()).info("got lock exception on a new project, missing remoteId -> just try-again");
					}
					// try again
					process();
					return;
				} else {
					// no forceLock
					throw new ProcessingException(e);
				}
			}
		} finally {
			// Milliseconds are divided by 1000f, e.g. 2500 ms is logged as 2.5s.
			LoggerFactory.getLogger(getClass()).info("total duration of ProjectJobPush took {}s", (System.currentTimeMillis() - start) / 1000f);
		}

	}

	/**
	 * Sends only the repository packs. No photos are uploaded, no model is saved, and previews and
	 * the MCF export are skipped.
	 */
	private void pushIncompatibleProject(DTO indexEntry) throws ProcessingException, LockException {
		LoggerFactory.getLogger(getClass()).warn("it is not recommended to upload an unsupported project, because it may cause various malfunctions, however there are backup-cases when a user may want to do that...");

		WIZDataSource wizDS = (WIZDataSource) getWorkspace().loadProjectDataSource(getProjectId()).get();
		CMPRemotePackRepository rep = ensureRemoteRepository(indexEntry, mAnalyticsCewe, wizDS.getWiz());
		// The lambda acts as a resource access whose resource list is empty, so the estimate
		// collects only pack files.
		List<DataToTransfer> dataToTransferList = estimateDataTransfer(rep, wizDS.getWiz(), () -> new ArrayList<>(0));
		if (dataToTransferList != null) {
			initTransferProgress(dataToTransferList);
			push(dataToTransferList, wizDS, rep, indexEntry);
		}

		// Completion is reported even when the estimate returned null because the local and remote
		// heads already matched.
		getCMP().updateUploadPercent(rep.getProject(), 1.0f, opsOrderData, !isUploadOnlySession()).logErr();
	}

	/**
	 * Order matters: media are uploaded and the resource ids rewritten, the model is saved, and
	 * only then is the repository pushed, so the pushed data holds the new ids.
	 */
	private void pushProject(DTO indexEntry, CWProject model, ProjectResourceAccess ra) throws ProcessingException, LockException {
		WIZDataSource wizDS = (WIZDataSource) model.getData();
		CMPRemotePackRepository rep = ensureRemoteRepository(indexEntry, mAnalyticsCewe, wizDS.getWiz());
		// Keeps the project's data source in the pool while the job runs; the remove at the end of
		// this method pairs with it.
		getPool().add(model.getData()); // prevent this from gc
		List<DataToTransfer> dataToTransferList = estimateDataTransfer(rep, wizDS.getWiz(), ra);
		// Maps MD5 hashes to remote photo ids. The uploads below add to it, and the MCF export
		// later uses it to resolve photos without searching.
		Map<String, String> cmpIdCache = UtilProjectJob.getCmpIdCache(dataToTransferList);
		if (dataToTransferList != null) {
			initTransferProgress(dataToTransferList);
			uploadAndUpdateModel(rep.getProject(), ra, dataToTransferList, cmpIdCache);
			model.save(CWProject.SafeKind.User);
			push(dataToTransferList, wizDS, rep, indexEntry);
			// Failures while building previews are only logged, so the MCF export and the
			// completion report still run.
			try {
				updatePreviews(model, rep.getProject(), wizDS);
			} catch (Throwable e) {
				LoggerFactory.getLogger(ProjectJobPush.class).error("Previews", e);
			}
		}

		mcfPush(model, rep.getProject(), cmpIdCache);

		getCMP().updateUploadPercent(rep.getProject(), 1.0f, opsOrderData, !isUploadOnlySession());

		// With an upload-only session, the project is unlocked for downloads once the upload is
		// complete.
		ISession currentCmp = getCMP();
		if (currentCmp instanceof UploadOnlySession) {
			UploadOnlySession cmp = (UploadOnlySession) currentCmp;
			cmp.unlockForDownloads(rep.getProject());
		}

		getPool().remove(model.getData().getId()); // correctly inform gc
	}

	/**
	 * Only books are exported, and only when export was requested. Before exporting, three static
	 * converter hooks are set: one turns text areas into HTML, one uploads extra files, and one
	 * resolves MD5 hashes to remote photo ids.
	 */
	private void mcfPush(CWProject model, CMPProject cmpProject, Map<String, String> cmpIdCache) throws ProcessingException {
		final String projectId = cmpProject.getId();
		InputStream mcfStream;
		try {
			if (!shouldExport || !UtilProject.isBook(model)) {
				return;
			}

			// mkdirs returns false when the directory already exists, so a leftover directory with
			// the same name makes the job fail.
			if (!mcfPath.mkdirs()) {
				throw new ProcessingException("could not create " + mcfPath.getAbsolutePath());
			}

			androidCMPProjectId = projectId;
			ISession cmp = getCMP();

			if (mXTCIClientId == -1 || mXTCIVersionName == null) {
				throw new ProcessingException("could not create client instance because of " + "missing context");
			}

			PPMConverter.setAreaHtmlCallback(this::areaHtmlCallbackFn);
			PPMConverter.setCmpUploader(file -> uploadFile(cmpIdCache, file));
			PPMConverter.setCmpPhotoIdProvider((md5Hash) -> getCmpId(cmpIdCache, cmp, md5Hash));
			File mcf = PPMConverter.exportToMCF(mcfPath, model, cwResources, mXTCIClientId, mXTCIVersionName);
			if (!mcf.exists()) {
				removeRemoteProjectLock(cmpProject);
				throw new ProcessingException(mcf.getPath() + " does not exists");
			}
			// If any remote file already has the MCF title, it is replaced instead of uploading a
			// second copy.
			boolean replaceMcf = Collections.any(getCMP().getFiles(cmpProject).getOrThrow(dsErr -> new ProcessingException(dsErr.asException())), file -> file.getTitle().equals(MCF_FILE_NAME));

			// The stream is closed here as well as inside the upload callbacks, so it is closed
			// even if the callback never runs.
			mcfStream = new FileInputStream(mcf);
			Result<CMPFile, DSErr> result;
			try {
				result = uploadMcf(replaceMcf, cmpProject, mcfStream, mcf);
			} finally {
				mcfStream.close();
			}
			// The cross-platform marker is written with value 1 only when it is absent, so
			// repeated pushes leave existing meta info unchanged.
			if (!result.hasErr()) {
				// mark the newly up/replaced project as a cross platform project!
				JSONObject metaJson = new JSONObject(cmpProject.getClientMetaInfo());
				if (!metaJson.has("crossPlatformProjectVersion")) {
					metaJson.put("crossPlatformProjectVersion", 1);
					Result<CMPProject, DSErr> metaResult = getCMP().updateMetaInfo(cmpProject, cmpProject.getTitle(), metaJson.toString(), opsOrderData);
					if (metaResult.hasErr()) {
						throw new ProcessingException(metaResult.getErr().asException());
					}
				}
			} else {
				throw new ProcessingException("Failed to upload/replace " + MCF_FILE_NAME, result.getErr().asException());
			}
		} catch (ProcessingException e) {
			throw e;
		} catch (Exception e) {
			throw new ProcessingException(e);
		} finally { // no matter what happens, we need to remove the lock
			// This finally block also runs on the early return for projects that are not exported,
			// so lock removal and directory cleanup are attempted on every path.
			removeRemoteProjectLock(cmpProject);
			/* delete the file only if it is no feature, to save the MCF straight to the Download directory */
			if (!ViewManagementConsole.featureSaveMCFInDownloads()) {
				UtilFile.deleteRecursive(mcfPath);// delete directory
			}
		}
	}

	/**
	 * Both branches stream the same file and send the same metadata. replace overwrites the remote
	 * file with that title, while upload adds a new one. The order id is sent only when order data
	 * exists.
	 */
	private Result<CMPFile, DSErr> uploadMcf(boolean replaceMcf, CMPProject cmpProject, InputStream mcfStream, File mcfFile) throws ProcessingException {
		if (replaceMcf) {
			return getCMP().replace(cmpProject, MCF_FILE_NAME, MCF_FORMAT, MCF_VERSION, MCF_CONTENT_TYPE, (stream) -> {
				try {
					Streams.transfer(mcfStream, stream);
				} finally {
					try {
						mcfStream.close();
						stream.close();
					} catch (IOException e) {
						// the client may have closed our stream.
					}
				}
			}, mcfFile.length(), opsOrderData == null ? null : opsOrderData.orderId);
		} else {
			return getCMP()
					.upload(cmpProject, MCF_FILE_NAME, MCF_FORMAT, MCF_VERSION, MCF_CONTENT_TYPE, (stream) -> {
						try {
							Streams.transfer(mcfStream, stream);
						} finally {
							try {
								mcfStream.close();
								stream.close();
							} catch (IOException e) {
								// the client may have closed our stream. Thus this must be ignored.
							}
						}
					}, mcfFile.length(), opsOrderData == null ? null : opsOrderData.orderId);
		}
	}

	/**
	 * Never throws: a failure to get the session and an error result from deleteLock are both only
	 * logged.
	 */
	private void removeRemoteProjectLock(CMPProject cmpProject) {
		Result<None, DSErr> lockResult = null;
		try {
			lockResult = getCMP().deleteLock(cmpProject);
		} catch (ProcessingException e) {
			LoggerFactory.getLogger(ProjectJobPush.class).error("Unable to remove lock", e);
		}
		if (lockResult != null && lockResult.hasErr()) {
			LoggerFactory.getLogger(ProjectJobPush.class).error("Unable to remove lock", lockResult.getErr().asException());
		}
	}

	/**
	 * The first article decides the shipping group and the order text type. Without an article, or
	 * when the current trading partner no longer knows it, the defaults 0 and "unknown" are sent.
	 * Article ids must be numeric, because parseInt throws otherwise.
	 */
	private CMPRemotePackRepository createNew(ISession cmp, DTO indexEntry) throws ProcessingException, LockException {

		String name = indexEntry.get(DTDisplayName.class, "Unnamed project");
		DTArticles.CWArticles articles = indexEntry.get(DTArticles.class, DTArticles.CWArticles.empty());
		CWResources cwResources = getCwResources();
		int shippingGroup = 0;
		int keyaccount = getKeyaccount();

		int articleId = 0;
		String orderTxtType = "unknown";

		if (!articles.getArticles().isEmpty()) {
			articleId = Integer.parseInt(articles.getArticles().get(0).getId());
		}

		String productType = getProductDescription(indexEntry);

		/* if we have a valid articleId fetch the correct shipping group etc. */
		if (articleId != 0) {
			try {
				int articleShippingGroup = cwResources.getArticleProvider().getShippingGroupOfArticle(articleId);
				orderTxtType = parseOrderTxtType(cwResources.getArticleProvider().getArticleById(articleId).getOrderTxtLines());
				shippingGroup = articleShippingGroup;
			} catch (EntityNotFoundException e) {
				LoggerFactory.getLogger(getClass()).error("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
			}
		}

		CFWAClientMetaInfo metaInfo = CFWAClientMetaInfo.fromDTO(indexEntry);
		Result<CMPRemotePackRepository, DSErr> rep = CMPRemotePackRepository.createNew(cmp, name, keyaccount, shippingGroup, articleId, orderTxtType, productType, metaInfo.toJson().toString(), opsOrderData);
		// Retries happen only when order data was given and an XTCI token is in memory. First the
		// creation is retried with a copy that carries the current token, and then without any
		// order data. The job keeps whichever order data succeeded.
		if (rep.hasErr() && opsOrderData != null) {
			/*
			 * Retry with the current XTCI session token, if one is available in memory
			 */
			CMPNewProject.OpsOrderData substitutionData = new CMPNewProject.OpsOrderData(opsOrderData);
			if (substituteXtciSession(substitutionData)) {
				rep = CMPRemotePackRepository.createNew(cmp, name, keyaccount, shippingGroup, articleId, orderTxtType, productType, metaInfo.toJson().toString(), substitutionData);
				if (!rep.hasErr()) {
					this.opsOrderData = substitutionData;
				} else { // give up on having any opsOrderData at all ...
					rep = CMPRemotePackRepository.createNew(cmp, name, keyaccount, shippingGroup, articleId, orderTxtType, productType, metaInfo.toJson().toString(), null);
					if (rep.isOk()) {
						this.opsOrderData = null;
					}
				}
			}
		}
		if (rep.hasErr()) {
			throw new ProcessingException("failed to create a new remote repository", rep.getErr().asException());
		}
		// An upload-only session is told about the new project so that later calls on it refer to
		// that project.
		ISession currentCmp = getCMP();
		if (currentCmp instanceof UploadOnlySession) {
			UploadOnlySession cmp2 = (UploadOnlySession) currentCmp;
			cmp2.setProject(rep.get().getProject());
		}
		return rep.get();
	}

	/**
	 * Changes only the copy it receives; it returns false and leaves the copy alone when there is
	 * no XTCI service or no current session token.
	 */
	private boolean substituteXtciSession(CMPNewProject.OpsOrderData substitutionData) {
		XTCIService xtciService = parent.getXtciService();
		if (xtciService == null) return false;

		String currentAuthToken = xtciService.getSession();
		if (currentAuthToken == null) return false;

		substitutionData.xtciToken = currentAuthToken;
		return true;
	}

	/**
	 * Defaults to the display name in single quotes, e.g. Holiday becomes 'Holiday'. The article's
	 * editor name replaces it when the first article is known.
	 */
	private String getProductDescription(DTO indexEntry) {
		DTArticles.CWArticles articles = indexEntry.get(DTArticles.class, DTArticles.CWArticles.empty());
		CWResources cwResources = getCwResources();
		int articleId = 0;
		String name = indexEntry.get(DTDisplayName.class, "Unnamed project");
		String productType = '\'' + name + '\'';
		if (!articles.getArticles().isEmpty()) {
			articleId = Integer.parseInt(articles.getArticles().get(0).getId());
		}

		/* if we have a valid articleId fetch the editor name */
		if (articleId != 0) {
			try {
				productType = cwResources.getArticleProvider().getArticleById(articleId).getEditorName();
			} catch (EntityNotFoundException e) {
				LoggerFactory.getLogger(getClass()).error("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
			}
		}

		return productType;
	}

	/**
	 * Takes the first line starting with TYPE and drops its first five characters, e.g.
	 * "TYPE=BOOK" gives "BOOK". Such a line must have at least five characters for substring to
	 * succeed.
	 */
	private String parseOrderTxtType(ArticleOrderTxtLines orderTxtLines) {
		if (orderTxtLines != null) {
			for (InnerElementString line : orderTxtLines.getLines()) {
				if (line.getValue().startsWith("TYPE")) {
					return line.getValue().substring(5);
				}
			}
		}
		return "unkown";
	}

	/**
	 * Links both sides. The remote project id is written into the local project in its own
	 * transaction, and the remote meta info is given the local project id, taken from the last
	 * segment of the index entry id.
	 */
	private void connect(CMPProject project, DTO indexEntry) throws ProcessingException {
		String localProjectId = indexEntry.get(DTId.class).get().getLastSegment();
		/*
		 * Write the remote project id into the local project.
		 */
		Result<? extends DataSource, DSErr> dataSourceResult = getWorkspace().loadProjectDataSource(localProjectId);
		if (dataSourceResult.hasErr()) {
			throw new ProcessingException("failed to load project datasource " + localProjectId, dataSourceResult.getErr().asException());
		}

		WIZDataSource usedDataSource = (WIZDataSource) dataSourceResult.get();
		try {
			usedDataSource.execute(DataSource.IsolationLevel.Default, transaction -> {
				transaction.getAbstraction(DSTransactionUpdateMessage.class).ifOk(updateMessage -> updateMessage.setMessage("pushing project -> locally updating remote project-id"));
				CWProjectIndex.writeRemoteProjectId(transaction, project.getId());
				return Result.none();
			}).assertOk();
		} finally {
			// Releases the data source that was loaded only for this write, even when the
			// transaction fails.
			Lang.destroy(usedDataSource);
		}
		/*
		 * Edit the MetaInfo on CMP to match the local ID in order to match downloaded
		 * projects
		 */
		try {
			// A remote project without meta info is treated as an empty JSON object, which is then
			// read for a local project id.
			String metaInfoJSONString = project.getClientMetaInfo() != null ? project.getClientMetaInfo() : new JSONObject().toString();
			CFWAClientMetaInfo metaInfo = CFWAClientMetaInfo.fromJson(new JSONObject(metaInfoJSONString));
			// The remote meta info is rewritten only when the stored local id differs, which
			// avoids a needless update call.
			if (!metaInfo.getLocalProjectId().equals(localProjectId)) {
				CFWAClientMetaInfo newmetaInfo = CFWAClientMetaInfo.setLocalProjectId(metaInfo, localProjectId);
				Result<CMPProject, DSErr> updResult = getCMP().updateMetaInfo(project, project.getTitle(), newmetaInfo.toJson().toString(), opsOrderData);
				if (updResult.hasErr()) {
					throw new ProcessingException("failed to update meta info", updResult.getErr().asException());
				}
			}

		} catch (JSONException e) {
			throw new ProcessingException("cannot read the metaInfo: " + (project.getClientMetaInfo() != null ? project.getClientMetaInfo() : ""), e);
		}

	}

	/**
	 * Ensures that a remote repository for the local project exists and returns it.
	 * If necessary, a new remote repository is created and connected to the local project.
	 *
	 * @param local the local indexEntry DTO
	 * @param cewe  the analytics tracker, may be null
	 * @param wiz   the wiz reference, possibly null
	 * @return the remote repository
	 * @throws ProcessingException for any occurred exception
	 * @throws LockException       if we get a lockException by the remote copy
	 */
	private CMPRemotePackRepository ensureRemoteRepository(DTO local, AbsAnalyticsCewe cewe, Wiz wiz) throws ProcessingException, LockException {
		/*
		 * Get the remote project ID, null if there is none
		 */
		CMPRemotePackRepository rep;

		// A null remote id means the project was never pushed, so a remote project is created and
		// linked, and analytics records an upload rather than an update.
		String remoteId = local.get(DTRemoteProjectId.class, null);
		Result<CMPRemotePackRepository, DSErr> openResult = null;
		if (remoteId == null) {// create a new remote project
			rep = createNew(getCMP(), local);
			connect(rep.getProject(), local);
			if (cewe != null) {
				cewe.eventProject(ProjectAction.UPLOAD);
			}
		} else { // open the remote project
			// Upload-only sessions skip the open call, so openResult stays null and the final
			// branch below creates and links a new remote project even when a remote id is stored.
			if (uploadSession == null || !uploadSession.getSession().isUploadOnly()) {// we
				//cannot
				//do this with upload only sessions!
				openResult = CMPRemotePackRepository.open(getCMP(), remoteId, opsOrderData);
			}
			// getRemoteStatus is called here only to check the remote side. A pull error that
			// carries the missing-commits-meta message means the remote repository is gone, and a
			// new one is created and linked.
			if (openResult != null && openResult.isOk()) {
				rep = openResult.get();
				// Ensure that the repository is up to date and has a WizMeta
				if (wiz != null) {
					try {
						/*
						 * This call fails with a pull error, if the remote repository does not
						 * exist anymore. In that case a new remote repository is created and connected.
						 */
						wiz.getRemoteStatus(rep, isForceLock());

					} catch (PullException e) {
						if (Objects.traceContainsMessage(e, "CMPErr[ObjectNotFound]: 'no file with name commits.master.meta was found'")) {
							rep = createNew(getCMP(), local);
							connect(rep.getProject(), local);
						} else {
							throw new ProcessingException(e);
						}
					}
				}

			} else if (openResult != null && !openResult.isErr(DSErr.DSErrType.ResourceNotFound)) {
				throw new ProcessingException(openResult.getErr().asException());
			} else {// the remote project could not be opened, so create a new one
				// remotely and update rememberd id
				rep = createNew(getCMP(), local);
				connect(rep.getProject(), local);
			}

			if (cewe != null) {
				cewe.eventProject(ProjectAction.UPDATE_UP);
			}
		}
		// The initial 0% report. The last argument is true unless the session is upload-only.
		getCMP().updateUploadPercent(rep.getProject(), 0f, opsOrderData, !isUploadOnlySession());//initial ping
		return rep;
	}

	/**
	 * Returns null when the local head equals the remote head of the same branch, which means
	 * there is nothing to push. Otherwise the list holds PROJECT entries for pack files and CMP
	 * entries for photo resources. Upload-only sessions get no remote status, so they always
	 * repack fully and never look up online photos.
	 */
	private List<DataToTransfer> estimateDataTransfer(CMPRemotePackRepository rep, Wiz wiz, ProjectResourceAccess ra) throws ProcessingException, LockException {
		long start = System.currentTimeMillis();
		List<DataToTransfer> dataToTransferList = new ArrayList<>();

		List<RemoteStatus> remoteStatuses;
		/* get a list of all remote pack files and their ids */
		try {
			remoteStatuses = isUploadOnlySession() ? Collections.emptyList() : wiz.getRemoteStatus(rep, isForceLock());
		} catch (PullException e) {
			throw new ProcessingException(e);
		}


		long start2 = System.currentTimeMillis();
		// Only the first remote status is used.
		if (remoteStatuses.size() > 0) { // repack only if we have something to repack and push

			RemoteStatus status = remoteStatuses.get(0);

			if (status.getRemoteWizMeta() != null && status.getLocalHead() != null) {

				/*
				 * find the remote head of the current branch
				 */
				Head mayBeRemoteHead = status.getRemoteWizMeta().getHeads().stream().filter(h -> h.getName().equals(status.getBranch())).findFirst().orElse(null);

				if (mayBeRemoteHead != null && status.getLocalHead().getHash().equals(mayBeRemoteHead.getCommit())) {
					LoggerFactory.getLogger(getClass()).info("remote and local head are identical, nothing to do");
					return null;
				}
			}

			LoggerFactory.getLogger(getClass()).info("starting to repack wiz repository to perform push operation: {}...", wiz.getFolder());
			for (WizPackFile f : status.getPacksLocal()) {
				LoggerFactory.getLogger(getClass()).info("local pack file: {}", f);
			}

			for (WizPackFile f : status.getPacksRemote()) {
				LoggerFactory.getLogger(getClass()).info("remote pack file: {}", f);
			}

			try {
				// The list given to Repack.toSingleFile holds every remote pack plus the local
				// packs above 4 MiB, that is 4,194,304 bytes. With no remote status, the form
				// without arguments is used.
				List<WizPackFile> packFilesToRepack = new ArrayList<>(status.getPacksRemote());
				/*
				 * local pack files larger than 4 MB are not repacked.
				 */
				for (WizPackFile localPackFile : status.getPacksLocal()) {
					if (localPackFile.getSize() > 4L * 1024 * 1024) {
						packFilesToRepack.add(localPackFile);
						LoggerFactory.getLogger(getClass()).info("ignore local pack file, which is to large to repack: {}", localPackFile);
					}
				}

				Repack pack = Repack.toSingleFile(packFilesToRepack);
				wiz.repack(pack);
			} catch (IOException e) {
				throw new ProcessingException("failed to repack repository for push", e);
			}

			LoggerFactory.getLogger(getClass()).info("repack complete");


			/*
			 * All local pack files which are not yet remote have to be transferred
			 */
			for (WizPackFile localPackFile : wiz.getPackFiles()) {
				LoggerFactory.getLogger(getClass()).info("local pack file: {}", localPackFile);

				if (!status.getPacksRemote().contains(localPackFile)) {
					dataToTransferList.add(new DataToTransfer(DataToTransfer.DataType.PROJECT, Id.create("packs", localPackFile.getId()), localPackFile.getId(), localPackFile.getSize(), Optional.none()));
				}
			}

		} else {// there is no remote status yet, so do a full pack
			try {
				Repack pack = Repack.toSingleFile();
				wiz.repack(pack);
			} catch (IOException e) {
				throw new ProcessingException("failed to repack initial repository for push", e);
			}

		}

		LoggerFactory.getLogger(getClass()).info("repacking took {}s", (System.currentTimeMillis() - start2) / 1000f);
		List<String> dataSourcesNotLoggedIn = new ArrayList<>();
		// Null ids are dropped and the set removes duplicates, so a photo used on several pages is
		// hashed and transferred once.
		Set<Id> resourceIdSet = Collections.asSet(Collections.filterNotNull(Collections.map(ra.getResources(), ProjectResourceAccess.ResourceHolder::getId)));
		// A hash that cannot be computed maps to null. An AuthenticationDenied error anywhere in
		// the cause chain also records the id's data source as not logged in.
		Map<Id, String> usedResourcesHashCache = Collections.associateWith(resourceIdSet, (id) -> {
			try {
				return UtilProjectJob.getHash(getPool(), id);
			} catch (Exception e) {
				// denied authentications are collected, any other failure leaves the hash empty
				Lang.matchTrace(e, Lang.unmatched((unmatchedException) -> Result.none()), Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
					LoggerFactory.getLogger(getClass()).error("Authentication denied for " + id.toString());
					dataSourcesNotLoggedIn.add(id.getDataSourceId());
					return Result.none();
				}));
				return null;
			}
		});

		// Denied sources are merged into requiredSources without duplicates, so toJson stores them
		// with the job, and the job then fails. For example, two denied ids from source "a" add
		// "a" once.
		if (dataSourcesNotLoggedIn.size() > 0) {
			//we have some datasources, which are not online, complain and require to bring them online, stop here and check for missing requirements later
			if (requiredSources == null) {
				requiredSources = new ArrayList<>();
			}
			for (String requiredSource : dataSourcesNotLoggedIn) {
				if (!requiredSources.contains(requiredSource)) {
					requiredSources.add(requiredSource);
				}
			}

			throw new ProcessingException("Login for sources failed");
		}

		final String HASH_RESOURCES_ID = "hr";
		final String CWCLOUD_RESOURCES_ID = "cwcloud";
		List<Id> cWCloudResourcesIds = new ArrayList<>();
		List<Id> hashResourcesIds = new ArrayList<>();
		List<Id> CMPRestOfResources = new ArrayList<>();

		/*
		 * Sort the resource ids by their source.
		 */
		for (Id resourceId : resourceIdSet) {
			// Routing by source: "cw" resources are never transferred, "cwcloud" and "hr" get
			// their own lists, and all other sources are considered only when their hash is known.
			switch (resourceId.getDataSourceId()) {
				case "cw":
					// cw resources are not transferred
					break;
				case CWCLOUD_RESOURCES_ID:
					cWCloudResourcesIds.add(resourceId);
					break;
				case HASH_RESOURCES_ID:
					hashResourcesIds.add(resourceId);
					break;
				default: // everything else, e.g. local files, is uploaded if its hash is known
					String hash = usedResourcesHashCache.get(resourceId);
					if (hash != null) {
						CMPRestOfResources.add(resourceId);
						LoggerFactory.getLogger(getClass()).info("mark to upload: {}", resourceId);
					}

			}

		}


		// collect the cwcloud photos, which are known to be connected with this
		// project. no size is required at this point
		for (Id cwCloudResourceId : cWCloudResourcesIds) {
			// Remote photos are added only when their details can be fetched. They carry the
			// existing photo, so initTransferProgress does not count their size.
			Result<CMPPhoto, DSErr> res = getCMP().getDetailedPhoto(cwCloudResourceId.getLastSegment());
			if (res.isOk()) {
				dataToTransferList.add(new DataToTransfer(DataToTransfer.DataType.CMP, cwCloudResourceId, cwCloudResourceId.getLastSegment(), 0, Optional.some(res.get())));
			}
		}

		Map<String, CMPPhoto> hashToMetaRestOfResources;

		// With an upload-only session the map is empty, so every local and hash resource is
		// treated as not yet online.
		if (isUploadOnlySession()) {//we cannot look it up anywhere ...
			hashToMetaRestOfResources = java.util.Collections.emptyMap();
		} else {
			hashToMetaRestOfResources = UtilProjectJob.getOnlinePhotosByHashes(getCMP(), usedResourcesHashCache.values());
		}

		/*
		 * Collect the locally present files and estimate their upload size
		 */
		for (Id localresourceId : CMPRestOfResources) {
			String hash = usedResourcesHashCache.get(localresourceId);
			CMPPhoto photo = hashToMetaRestOfResources.get(hash);
			// A photo already online under the same hash is reused with its remote size and name,
			// and nothing is uploaded for it.
			if (photo != null) {
				dataToTransferList.add(new DataToTransfer(DataToTransfer.DataType.CMP, localresourceId, photo.getName(), photo.getFilesize().intValue(), Optional.some(photo)));
			} else {
				/*
				 * Get the local image's DTO. (Only for the size but it might get required later
				 * on, too)
				 */
				Result<DTO, DSErr> localImageDTO = DS.get(getPool(), localresourceId);
				localImageDTO.logErr();
				if (localImageDTO.hasErr()) {
					LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", localresourceId);
					continue;
				} else {
					/*
					 * Use the DTBlobSize, if it is missing read the entire file to get the size.
					 */
					long readSize = localImageDTO.get().get(DTBlobSize.class, -1L);
					if (readSize == -1L) {
						LoggerFactory.getLogger(getClass()).info("{} -> does not have DTBlobSize, need to read entire file first :(", localresourceId);

						Result<Long, DSErr> readResult = DS.read(getPool(), localresourceId, (inputStream) -> Result.ok(Streams.transfer(inputStream, new Streams.NullOutputStream())));
						readResult.logErr();
						if (readResult.hasErr()) {
							LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", localresourceId);
							continue;
						}
						readSize = readResult.get();
					}

					String name = localImageDTO.get().get(DTDisplayName.class, localresourceId.getLastSegment());
					dataToTransferList.add(new DataToTransfer(DataToTransfer.DataType.CMP, localresourceId, name, readSize, Optional.none()));
				}
			}
		}

		/*
		 * Hash-Resources: use the online photo if present, otherwise the local file
		 */
		for (Id hashResourceId : hashResourcesIds) {
			String hash = usedResourcesHashCache.get(hashResourceId);
			CMPPhoto photo = hashToMetaRestOfResources.get(hash);
			if (photo != null) {
				LoggerFactory.getLogger(getClass()).debug("the resource {} is already on CMP, hash: {}", hashResourceId, hash);
				dataToTransferList.add(new DataToTransfer(DataToTransfer.DataType.CMP, hashResourceId, hashResourceId.getLastSegment(), 0, Optional.some(photo)));
			} else {

				/*
				 * Get the hashResources file by it's Id
				 */
				Result<File, DSErr> hashResourceFile = getHashResources().getLocalFile(hashResourceId);
				if (hashResourceFile.isOk()) {
					String name = hashResourceFile.get().getName();
					dataToTransferList.add(new DataToTransfer(DataToTransfer.DataType.CMP, hashResourceId, name, hashResourceFile.get().length(), Optional.none()));

				} else {
					LoggerFactory.getLogger(getClass()).warn("the hash-resource {} is neither available online nor offline. Reason: {}", hashResourceId, hashResourceFile.getErr());
				}
			}
		}

		LoggerFactory.getLogger(getClass()).info("collected files to transfer: {}", dataToTransferList.size());
		for (DataToTransfer dtt : dataToTransferList) {
			LoggerFactory.getLogger(getClass()).info("  {}", dtt);
		}
		LoggerFactory.getLogger(getClass()).info("-");
		LoggerFactory.getLogger(getClass()).info("estimation took {}s", (System.currentTimeMillis() - start) / 1000f);

		return dataToTransferList;
	}

	/**
	 * Outside upload-only sessions the remote project stays locked for the whole method. Each CMP
	 * entry is checked to be an image. Existing photos are connected once, and others are uploaded
	 * with progress tracking. The model's resource ids are then rewritten according to the online
	 * resource mode.
	 */
	private void uploadAndUpdateModel(final CMPProject project, ProjectResourceAccess ra, List<DataToTransfer> files, Map<String, String> cmpIdCache) throws ProcessingException {
		Map<Id, String> originalId2CloudId = new TreeMap<>();
		Map<String, CMPPartialUpload> cloudId2UploadResult = new TreeMap<>();
		Map<String, String> cloudId2Filename = new TreeMap<>();
		CMPProject remoteProject = isUploadOnlySession() ? project : getCMP().forceLock(project).getOrThrow(dsErr -> new ProcessingException("cannot lock project " + project.getId(), dsErr
				.asException()));
		try {
			ISession cmp = getCMP();
			// Photos already connected are listed first, so that existing photos are connected
			// only once; each new connection or upload is added to this list.
			List<CMPPhoto> connectedMedia = isUploadOnlySession() ? Collections.emptyList() : getCMP().listConnectedMedia(remoteProject).getOrThrow(e -> new ProcessingException("failed to get connected media", e.asException()));
			getCMP().updateUploadPercent(remoteProject, 0f, opsOrderData, !isUploadOnlySession()).logErr();
			List<String> availableMedias = Collections.map(connectedMedia, CMPPhoto::getId);

			for (DataToTransfer file : files) {

				//try to obtain the file information / extension etc.
				if (file.getDataType() != DataToTransfer.DataType.CMP) {
					continue;
				}

				DataSource dataSource = getPool().getDataSource(file.getId()).asNullable();
				if (dataSource == null) {
					LoggerFactory.getLogger(getClass()).info("ignore: no datasource to resolve {}", file.getId());
					continue;
				}

				// A known non-image mime type skips the entry. With no mime type, the entry is
				// kept only if image info can be read from it.
				Result<DTMimeType, DSErr> mimeTypeResult = DS.get(dataSource, file.getId()).get().getAbstraction(DTMimeType.class);
				if (mimeTypeResult.isOk()) {
					if (mimeTypeResult.get().getValue() != DTMimeType.MimeType.Image) {
						// known mimetype, but no image
						continue;
					}
				} else {
					try {
						UtilsBitmap.getImageInfo(dataSource, file.getId());
					} catch (Throwable t) {
						//can neither get mimetype nor decode the image, skip it
						LoggerFactory.getLogger(getClass()).debug("found entry which we cannot decode and without Mimetype {}", file.getId());
						continue;
					}

				}


				Optional<CMPPhoto> existing = file.getCMPExisting();
				if (existing.isPresent()) {
					if (!availableMedias.contains(existing.get().getId())) {
						getCMP().connectMedia(remoteProject, java.util.Collections.singletonList(existing.get().getId()))
								.getOrThrowCause(e -> new ProcessingException("failed to connect existing " + "media " + file.getId() + " -> " + existing.get().getId(), e));
						availableMedias.add(existing.get().getId());
					}
					originalId2CloudId.put(file.getId(), existing.get().getId());
					LoggerFactory.getLogger(getClass()).info("replacing {} using existing photo {}", file.getId(), existing.get().getId());

					continue;
				}

				Result<DTO, DSErr> fileDTO = DS.get(dataSource, file.getId());
				fileDTO.logErr();


				if (fileDTO.hasErr()) {
					LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", file.getId());
					continue;
				}

				// The first read only counts bytes for the size, and a second read streams the
				// content for the upload, so each file is read twice.
				Result<Long, DSErr> readResult = DS.read(dataSource, file.getId(), (inputStream) -> Result.ok(Streams.transfer(inputStream, new Streams.NullOutputStream())));
				readResult.logErr();


				if (readResult.hasErr()) {
					LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", file.getId());
					continue;
				}


				long size = readResult.get();
				// The outer result carries read errors and the inner one carries upload errors. A
				// ProcessingException is turned into a DSErr so it can leave the lambda.
				Result<Result<CMPPartialUpload, DSErr>, DSErr> result = DS.read(dataSource, file.getId(), (inputStream) -> {
					try {
						return Result.ok(getCMP().uploadMedia(remoteProject, file.getName(), new ChattyInputStreamDelegate(inputStream, size), size, opsOrderData));
					} catch (ProcessingException e) {
						return Result.err(DSErr.auto(e));
					}
				});


				CMPPartialUpload partialUpload = result.getOrThrow(dsErr -> new ProcessingException("failed to uploadMedia (read/write): " + file.getId().toString(), dsErr.asException()))
						.getOrThrow(dsErr -> new ProcessingException("failed to uploadMedia: " + file.getId().toString(), dsErr.asException()));
				// Each new upload is recorded by original id, and by cloud id with its upload
				// result and filename. The local-style rewrite below and getUploadOnlyReplacement
				// use these maps.
				UtilProjectJob.putCmpId(cmpIdCache, partialUpload);
				availableMedias.add(partialUpload.getId());
				originalId2CloudId.put(file.getId(), partialUpload.getId());
				cloudId2UploadResult.put(partialUpload.getId(), partialUpload);
				cloudId2Filename.put(partialUpload.getId(), file.getName());

				LoggerFactory.getLogger(getClass()).info("replacing {} using new photo {}", file.getId(), partialUpload.getId());
			}

			/*
			 * Update the references within the CWs XMLs
			 */
			switch (getOnlineResourceMode()) {
				// Ids are replaced by children of the photo data source's PHOTO_ID. Holders
				// without a mapped cloud id keep their id.
				case CLOUD_STYLE:
					for (ProjectResourceAccess.ResourceHolder holder : ra.getResources()) {
						Id old = holder.getId();
						if (old != null) {
							String newCloudId = originalId2CloudId.get(old);
							if (newCloudId != null) {
								holder.setId(Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, newCloudId));
							}
						}
					}
					break;
				// Ids become hash-resource ids built from each photo's MD5, size and filename.
				// With an upload session, only this run's uploads are used. Otherwise details are
				// fetched, first by the mapped cloud id and then, for cwcloud ids, by the original
				// id.
				case LOCAL_STYLE: {
					DataSourceHashResources hr = getHashResources();
					List<Id> hashResourcesCache = new ArrayList<>();
					for (ProjectResourceAccess.ResourceHolder holder : ra.getResources()) {
						Id old = holder.getId();
						if (old == null) {
							continue;
						}
						if (uploadSession != null) {
							Id replacement = getUploadOnlyReplacement(holder, originalId2CloudId, cloudId2UploadResult, cloudId2Filename, hashResourcesCache);
							if (replacement != null) {
								holder.setId(replacement);
							}
							continue;
						}

						CMPPhoto photo = null;
						String newCloudId = originalId2CloudId.get(old);
						if (newCloudId != null) {
							Result<CMPPhoto, DSErr> photoResult = cmp.getDetailedPhoto(newCloudId);
							if (photoResult.isOk()) {
								photo = photoResult.get();
							} else {
								LoggerFactory.getLogger(getClass()).error("Failed to get photo: " + old, photoResult.getErr().asException());
							}
						}
						if (photo == null && old.getDataSourceId().equals("cwcloud")) {
							Result<CMPPhoto, DSErr> photoResult = cmp.getDetailedPhoto(old.getLastSegment());
							if (photoResult.isOk()) {
								photo = photoResult.get();
							} else {
								LoggerFactory.getLogger(getClass()).error("Failed to get photo: " + old, photoResult.getErr().asException());
							}
						}
						if (photo == null) {
							continue;
						}

						String filename = null;
						// When the hash is missing the details are fetched again, and the filename
						// stays null, so the photo name is used. Otherwise the service tries to
						// guess the original filename.
						if (photo.getMD5Hash() == null) {
							// the hash is missing, fetch the details
							try {
								Result<CMPPhoto, DSErr> details = cmp.getDetailedPhoto(photo.getId());
								if (details.isOk()) {
									photo = details.get();
								} else {
									Log.e(getClass(), "Cannot get details: " + photo.getName(), details.getErr().asException());
								}
							} catch (Exception e) {
								Log.e(getClass(), "Cannot get details: " + photo.getName(), e);
							}
						} else {
							filename = getCMP().tryGuessOriginalFilename(photo);
						}
						if (filename == null) {
							filename = photo.getName();
						}

						// When no local file can be linked under the MD5, the hash-resource id is
						// queued so that the file is downloaded below.
						Id hrId = hr.createMD5Id(photo.getMD5Hash(), photo.getFilesize().intValue(), filename);
						if (!updateHrLink(hr, old, photo.getMD5Hash(), photo.getFilesize().intValue())) {
							hashResourcesCache.add(hrId);
						}
						holder.setId(hrId);
						UtilProjectJob.putCmpId(cmpIdCache, photo);
					}

					LoggerFactory.getLogger(getClass()).info("need to convert additional {} remote files into local hash-resources", hashResourcesCache.size());
					// Each new maximum seen is added to the byte total, e.g. files of 500 and 800
					// bytes raise it by 1300. Deltas advance the current count, and cancelling the
					// job interrupts the download.
					hr.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, hashResourcesCache).downloadResources(new Progress<ByteProgress>() {
						long lastAddedMax = -1;

						@Override
						public void publishProgress(ByteProgress progress) {
							// the size of each new download is added to the bytes to transfer
							if (lastAddedMax == -1 || progress.getMax() != lastAddedMax) {
								mBytesToTransfer += progress.getMax();
								lastAddedMax = progress.getMax();
							}
							notifyTransferProgress(progress.getDelta());
						}

						@Override
						public boolean isInterrupted() {
							return getProgressContext().isInterrupted();
						}
					});
					break;
				}
				default:
					// Any other online resource mode is rejected.
					throw new Panic();
			}
		} finally {
			if (uploadSession == null) // upload only sessions did not lock anything before
			{
				getCMP().deleteLock(remoteProject).logErr();
			}
		}
	}


	/**
	 * Returns the old id when the resource was not mapped, and null when it was mapped to an
	 * already existing photo rather than uploaded in this run, in which case the caller keeps the
	 * holder's id. Otherwise it returns the hash-resource id of the upload.
	 */
	protected Id getUploadOnlyReplacement(ProjectResourceAccess.ResourceHolder holder, Map<Id, String> originalId2CloudId, Map<String, CMPPartialUpload> cloudId2UploadResult,
	                                   Map<String, String> cloudId2Filename, List<Id> hashResourcesCache) throws ProcessingException {
		Id old = holder.getId();
		String newCloudId = originalId2CloudId.get(old);
		if (newCloudId == null) {
			return old;
		}

		/*
		 * We got a file, we must add it to the hash resources if necessary and then
		 * replace the link
		 */
		DataSourceHashResources hr = getHashResources();

		CMPPartialUpload uploaded = cloudId2UploadResult.get(newCloudId);
		if (uploaded == null) {
			return null;
		}

		Id hrId = hr.createMD5Id(uploaded.getMd5Hash(), uploaded.getFilesize(), cloudId2Filename.get(newCloudId));

		if (!updateHrLink(hr, old, uploaded.getMd5Hash(), uploaded.getFilesize())) { // this is a first entry map this old reference
			// to new one
			hashResourcesCache.add(hrId);
		}
		return hrId;
	}


	/**
	 * Returns true only when a non-empty local file exists and the cached entry does not
	 * contradict the remote MD5 and size; that file is then linked under the MD5. If the cached
	 * entry cannot be read, only the local file decides.
	 */
	protected boolean updateHrLink(DataSourceHashResources hr, Id old, String md5, long bytes) {
		Result<DTO, DSErr> hrResult = DataSourceCache.getDTO(getPool().getCache().asNullable(), getPool(), old);
		boolean smells = false;

		if (hrResult.isOk()) {
			String oldHash = hrResult.get().get(DTHashMD5.class, null);
			Long oldSize = hrResult.get().get(DTBlobSize.class, null);
			// Both values must match, e.g. equal hashes but sizes of 1000 and 1200 bytes count as
			// a mismatch, and the local file is not linked.
			smells = !(md5.equals(oldHash) && Long.valueOf(bytes).equals(oldSize));
			if (smells) {
				LoggerFactory.getLogger(getClass()).warn("CMP trashed an image irrecoverable: {}({} bytes) -> {}({} bytes)", oldHash, oldSize, md5, bytes);
			}
		}

		File localFile = getLocalFileIfAvailable(old);
		if (localFile != null && !smells) {
			hr.updateLink(md5, localFile);
			return true;
		}

		return false;
	}

	/**
	 * Uses the data source's mirrored local file system, and treats a zero-length file as not
	 * available.
	 */
	private File getLocalFileIfAvailable(Id old) {
		DataSource dataSource = getPool().getDataSource(old.getDataSourceId()).asNullable();
		if (dataSource == null) {
			return null;
		}

		Result<File, DSErr> file = dataSource.execute(DataSource.IsolationLevel.Default, transaction -> transaction.getAbstraction(DSIdMirroredLocalFileSystem.class).ifOk((fs) -> fs.getLocalFile(old)));
		if (file.isOk() && file.get().length() > 0) {
			return file.get();
		}

		return null;
	}

	/* *********************************************************************************************
	 * Progress reporting
	 * ********************************************************************************************/
	private long mBytesCurrent;
	/**
	 * Both counters are shared by every progress source in this job and are reset only by
	 * initTransferProgress.
	 */
	private long mBytesToTransfer;

	/**
	 * Prepare tracking upload progress by simple measuring bytes transferred.
	 * Elements already present on CMP will be skipped, thus excluded in the
	 * byte counting.
	 */
	private void initTransferProgress(List<DataToTransfer> datasources) {
		mBytesCurrent = 0;
		mBytesToTransfer = 0;
		mLastProgress = 0f;
		for (DataToTransfer d : datasources) {
			if (!d.getCMPExisting().isPresent()) {
				mBytesToTransfer += d.getSize();
			}
		}
	}

	/**
	 * Publishes the fraction only when it does not fall below the last published value, e.g. 300
	 * of 1200 bytes gives 0.25, but if the total then grows to 2400 with 350 bytes sent, 0.146 is
	 * not published.
	 */
	private void notifyTransferProgress(long bytes) {
		mBytesCurrent += bytes;
		float cP = (float) mBytesCurrent / mBytesToTransfer;
		if (cP >= mLastProgress) {
			getProgressContext().publishProgress(cP);
			mLastProgress = cP;
		}
	}

	/**
	 * As an inner class it updates the job's counters directly. Its constructor adds the stream
	 * size to the byte total, and each successful read reports its result.
	 */
	private class ChattyInputStreamDelegate extends Streams.DelegatedInputStream {

		public ChattyInputStreamDelegate(InputStream delegate, long size) {
			super(delegate);
			mBytesToTransfer += size;
		}

		/**
		 * Negative results mean the end of the stream and are not counted.
		 */
		private void onRead(int r) {
			if (r >= 0) {
				notifyTransferProgress(r);
			}
		}

		@Override
		public int read() throws IOException {
			int r = super.read();
			onRead(r);
			return r;
		}

		@Override
		public int read(byte[] b) throws IOException {
			int r = super.read(b);
			onRead(r);
			return r;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int r = super.read(b, off, len);
			onRead(r);
			return r;
		}
	}


	/**
	 * Reads the index entry again, so that values written since the job started, such as the
	 * remote id, are seen.
	 */
	private DTO getCurrent() throws ProcessingException {
		Result<DataSource, DSErr> dataSourceResult = getWorkspace().getIndex();
		if (dataSourceResult.hasErr()) {
			throw new ProcessingException("the index cannot be loaded", dataSourceResult.getErr().asException());
		}

		Result<DTO, DSErr> indexEntryResult = DS.get(dataSourceResult.get(), Id.create(dataSourceResult.get().getId(), getProjectId()));
		if (indexEntryResult.hasErr()) {
			throw new ProcessingException("project not found " + getProjectId());
		}
		return indexEntryResult.get();
	}

	/**
	 * Converts the push's fractional progress into bytes using the total size of the PROJECT
	 * entries, e.g. with 10,000,000 bytes a step from 0.2 to 0.35 reports 1,500,000 bytes. After
	 * pushing "master", it updates the remote meta info under a lock.
	 */
	private CMPRemotePackRepository push(List<DataToTransfer> dataToTransferList, WIZDataSource wizDS, CMPRemotePackRepository rep, DTO local) throws ProcessingException, LockException {
		DTO indexEntry = getCurrent();
		long packSize = 0;
		for (DataToTransfer dtt : dataToTransferList) {
			if (dtt.getDataType() == DataToTransfer.DataType.PROJECT) {
				packSize += dtt.getSize();
			}
		}
		/*
		 * Finally perform the push-operation
		 */

		long finalPackSize = packSize;
		try {
			wizDS.getWiz().push("master", rep, false, MergeStrategy.AUTO_MERGE_OVERWRITE, new Progress<Float>() {
				private float lastProgress;

				@Override
				public void publishProgress(Float float1) {
					double diff = float1 - lastProgress;
					long bytes = Math.round(diff * finalPackSize);
					notifyTransferProgress(bytes);
					lastProgress = float1;
				}

				@Override
				public boolean isInterrupted() {
					return getProgressContext().isInterrupted();
				}
			});
		} catch (PushException e) {
			throw new ProcessingException(e);
		}

		CMPProject remoteProject = rep.getProject();
		{
			Result<CMPProject, DSErr> result = getCMP().forceLock(remoteProject);
			if (result.hasErr()) {
				throw new ProcessingException("cannot lock project " + remoteProject.getId(), result.getErr().asException());
			}

			remoteProject = result.get();

			try {
				/*  ensure that the remote metainfo are up to date */
				CFWAClientMetaInfo metaInfo = CFWAClientMetaInfo.fromDTO(indexEntry);
				// The title and meta info come from the re-read index entry, while the product
				// description comes from the entry passed in by the caller.
				result = getCMP().updateMetaInfo(remoteProject, metaInfo.getTitle(), getProductDescription(local), metaInfo.toJson().toString(), opsOrderData);
				if (result.hasErr()) {
					throw new ProcessingException("failed to update metainfo", result.getErr().asException());
				}
			} finally {
				getCMP().deleteLock(remoteProject).logErr();
			}
		}

		return rep;
	}

	/**
	 * Uploads the teaser image when the project has one. For product-preview models on a
	 * compatible session, it deletes every remote preview other than the PREVIEW type, then
	 * renders each element as PNG and posts it: the first as front cover, the rest as single pages
	 * at index i.
	 */
	private void updatePreviews(CWProject model, CMPProject cmpProject, WIZDataSource wizDS) throws Throwable {

		Result<byte[], DSErr> coverImage = DS.readBytes(wizDS, Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID));
		if (coverImage.isOk()) {
			getCMP().updatePreview(cmpProject, new ByteArrayInputStream(coverImage.get()), coverImage.get().length).logErr();
		}

		ISession cmp = getCMP();
		if (model.getModel().get() instanceof ProductPreview) {
			ProductPreview preview = (ProductPreview) model.getModel().get();
			if (cmp instanceof CompatSession) {
				CompatSession compat = (CompatSession) cmp;
				API api = compat.getApi();

				List<CMPPreview> previews = api.projects.previews(cmpProject.getId()).get((CMPPreview.PreviewType) null).get();
				for (CMPPreview preview1 : previews) {
					if (preview1.getType() != CMPPreview.PreviewType.PREVIEW) {
						api.projects.previews(cmpProject.getId()).delete(cmpProject.getLockId(), preview1.getId());
					}
				}

				List<PreviewElement> previewElements = preview.getProductPreviewElements();
				int i = 0;
				for (PreviewElement element : previewElements) {
					IBitmap bitmap = CWProjectPPMPreviews.getOrRenderPreview((CWProjectPPM) model, new CWProjectPPMPreviews.PreviewRequest(element));

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					UtilBitmap.encodeBitmap(bitmap, baos, IGraphics.IImageFormat.PNG, 100);
					InputStream is = new ByteArrayInputStream(baos.toByteArray());

					// Each preview post takes its own lock, which the finally block below removes
					// again.
					Result<CMPProject, DSErr> resultLock = getCMP().forceLock(cmpProject);
					resultLock.logErr();
					CMPProject lockedProject = resultLock.get();

					try {
						api.projects.previews(lockedProject.getId()).post(lockedProject.getNonNullLockId(), i == 0 ? CMPPreview.PreviewType.COVER_FRONT : CMPPreview.PreviewType.SINGLE_PAGE, i, baos.size(), (outputStream) -> {

							Streams.transfer(is, outputStream);
						});
					} finally {
						getCMP().deleteLock(lockedProject).logErr();
					}

					i++;

				}
			}

		}

	}

	@Override
	public QueueJobKind getKind() {
		return QueueJobKind.PUSH;
	}

	/**
	 * Called by the converter during MCF export. It fetches the remote project by the id stored in
	 * mcfPush, locks it, uploads the file and caches its id by hash. Any failure yields null, and
	 * a lock that was taken is always removed.
	 */
	private CMPPartialUpload uploadFile(java.util.Map<String, String> cmpIdCache, File file) {

		CMPProject withLock = null;
		try {
			Result<CMPProject, DSErr> lockResult;
			lockResult = getCMP().getProject(androidCMPProjectId);
			lockResult.logErr();

			if (lockResult.hasErr()) {
				return null;
			}
			CMPProject project = lockResult.get();

			lockResult = getCMP().forceLock(project);
			lockResult.logErr();

			if (lockResult.hasErr()) {
				return null;
			}
			withLock = lockResult.get();
			try (FileInputStream fileInputStream = new FileInputStream(file)) {
				Result<CMPPartialUpload, DSErr> result = getCMP().uploadMedia(withLock, file.getName(), fileInputStream, file.length(), opsOrderData);
				result.logErr();
				if (result.hasErr()) {
					return null;
				}
				UtilProjectJob.putCmpId(cmpIdCache, result.get());
				return result.get();
			}
		} catch (Exception e) {
			Log.e(getClass(), e);
			return null;
		} finally {
			if (withLock != null) {
				try {
					getCMP().deleteLock(withLock).logErr();
				} catch (ProcessingException e) {
					Log.e(getClass(), e);
				}
			}
		}
	}


	/**
	 * Builds rich-text HTML for one text area from the first font found. Without fonts it uses
	 * Arial, weight 400, 16 pt and opaque black. The size is floored, e.g. 11.7 gives "11", and
	 * the color always gets alpha ff, e.g. red 255, green 0, blue 128 gives "#ffff0080".
	 */
	private AreaHtmlExportData areaHtmlCallbackFn(AreaHtml areaHtml) {
		HtmlTextEditorPPM parser = HtmlTextEditorPPM.editHTML(areaHtml);

		String fontFamily;
		String fontStyle;
		String html;
		String fontSize;
		String defaultColor;
		int fontWeight;
		IGraphics g = AndroidGraphics.getInstance();
		List<ITypeface> fontList = parser.getFonttypes(g.getFontManager());


		if (fontList.isEmpty()) {
			fontFamily = "Arial";
			fontWeight = 400;
			fontStyle = "";
			defaultColor = "#ff000000";
			fontSize = "16";
		} else {
			/*
			 * Retrieve the actually set font parameters. (Might overwrite others if defined
			 * multiple times.)
			 */
			fontFamily = fontList.get(0).getFamilyName();
			fontWeight = fontList.get(0).getFontStyle().getWeight().getValue();
			fontStyle = fontList.get(0).getFontStyle().isItalic() ? "italic" : "normal";
			float floarSize = parser.getTextSize(Unit.POINT);
			int color = parser.getFirstColor();
			fontSize = String.valueOf((int) Math.floor(floarSize));


			String redStr = String.format("%02x", Color.red(color));
			String greenStr = String.format("%02x", Color.green(color));
			String blueStr = String.format("%02x", Color.blue(color));
			defaultColor = "#" + "ff" + redStr + greenStr + blueStr;

		}

		// add css style
		html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3" + ".org" +
				"/TR" + "/REC-html40/strict.dtd\"><html> <head> <meta name=\"qrichtext\" " +
				"content" + "=\"1\" charset=\"UTF-8\"/> <style type=\"text/css\"> p,li { " +
				"white" + "-space: pre-wrap; } </style></head><body style=\" font-family:'" +
				fontFamily + "'; font-size:" + fontSize + "pt; font-weight:" + fontWeight +
				";font-style: " + fontStyle + ";\">"
				+ "<table style=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; " +
				"margin-left: 5px; margin-right: 5px;\"><tr><td style=\"border: none;\">";

		List<de.brilaro.html.Alignment> preIndentList = parser.getAlignments();
		List<String> indentList = new ArrayList<>();

		// Stays "right" when there are no alignments; otherwise the last alignment in the list
		// wins, e.g. CENTER then LEFT gives "left".
		String htmlIndent = "right";
		for (de.brilaro.html.Alignment item : preIndentList) {
			switch (item.getMode()) {
				case CENTER:
					indentList.add("ALIGNHCENTER");
					indentList.add("ALIGNVCENTER");
					htmlIndent = "center";
					break;
				case JUSTIFY:
					indentList.add("ALIGNJUSTIFY");
					htmlIndent = "justify";
					break;
				case LEFT:
				case TOP_LEFT:
					indentList.add("ALIGNLEADING");
					htmlIndent = "left";
					break;
				case RIGHT:
				case TOP_RIGHT:
					indentList.add("ALIGNRIGHT");
					htmlIndent = "right";
					break;

			}
		}

		System.out.println(indentList.size());
		Map<String, Boolean> map = new HashMap<>();
		StringBuilder flags = new StringBuilder();
		// The map skips repeated flags, and each kept flag is appended with a leading comma, e.g.
		// CENTER, LEFT and CENTER give ",ALIGNHCENTER,ALIGNVCENTER,ALIGNLEADING".
		for (String flag : indentList) {
			if (map.containsKey(flag)) {
				continue;
			}
			map.put(flag, true);

			flags.append(",");
			flags.append(flag);
		}


		// Drops the leading comma. On an empty builder this does nothing, because the end index is
		// clamped to the length.
		flags.replace(0, 1, "");
		html = html + "<p align=\"" + htmlIndent + "\" style=\"margin-left: 0px;margin-right: 0px;" +
				"margin-bottom: 0px;text-indent: 0px;margin-top: 0px;-qt-block-indent: " +
				"0;" + " color:" + defaultColor + ";\">" + parser.getText().trim().replace("/n"
				, "");

		html = html + "</p></td></tr></table></body></html>";

		return new AreaHtmlExportData(html + "", flags.toString(), fontFamily, fontSize,
				defaultColor);
	}

	/**
	 * Checks the cache first, then searches the service by MD5 and takes the first match, or
	 * returns null when none is found. Search results are not added to the cache.
	 */
	private static String getCmpId(Map<String, String> cmpIdCache, ISession cmp, String md5Hash) {
		String id = cmpIdCache.get(md5Hash);
		if (id != null) {
			return id;
		}

		Result<List<CMPPhoto>, DSErr> hashResult = cmp.search("md5Hash", md5Hash);
		hashResult.logErr();
		if (hashResult.isOk() && hashResult.get().size() > 0) {
			return hashResult.get().get(0).getId();
		}
		return null;
	}

	private boolean isUploadOnlySession() {
		return uploadSession != null && uploadSession.getSession().isUploadOnly();
	}

	/**
	 * Determines whether we currently have a valid or useable upload session
	 *
	 * @return true, if we expect the upload session to be successful
	 */
	protected boolean haveUseableUploadSession() {
		// validUntil is compared with the current epoch milliseconds, and a session whose
		// validUntil equals the current time still counts as usable.
		if (uploadSession == null) {
			return false;
		}
		long validUntil = uploadSession.getSession().getValidUntil();
		return validUntil >= System.currentTimeMillis();
	}

	/**
	 * The first call fixes the session for the whole job. A usable upload session is wrapped in a
	 * new API as an UploadOnlySession. An expired one is discarded, which also turns off every
	 * upload-only branch, and the parent's session is used instead.
	 */
	@Override
	ISession getCMP() throws ProcessingException {
		if (mSession != null) {
			return mSession;
		}

		if (uploadSession != null) {
			if (haveUseableUploadSession()) {
				try {
					API newApi = new API(SourceCWCloud.getCMPApi(UIController.getInstance(null).getApplication()).get());


					newApi.setSession(uploadSession);
					return mSession = new UploadOnlySession(newApi);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and fails instead of returning a session.
					Thread.currentThread().interrupt();
					throw new ProcessingException(e);
				} catch (Throwable th) {
					throw new ProcessingException(th);
				}
			} else {
				//the session is invalid and we know it, and we also know why, so just discard it
				uploadSession = null;
			}
		}

		return mSession = parent.getCMP();
	}

	/**
	 * Does nothing when no sources are recorded. "cwcloud" is moved to the front only without a
	 * usable upload session, e.g. ["a","cwcloud"] becomes ["cwcloud","a"], or ["a"] when such a
	 * session exists.
	 */
	void bringRequiredSourcesOnline() {
		if (requiredSources != null) {
			ArrayList<String> sources = new ArrayList<>(requiredSources);
			//the cwcloud source is only required first, if there is no useable upload session
			sources.remove("cwcloud");
			if (!haveUseableUploadSession()) {
				sources.add(0, "cwcloud");
			}

			Common.bringSourcesOnline(UIController.getInstance(null).getActivity(), sources);
		}
	}
}
