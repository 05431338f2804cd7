/*
 * Runs project operations (push, pull, rename, restore, delete, clone, export, import-all) one at
 * a time on a background queue, and saves each job as a JSON file under jobs/ so that jobs left on
 * disk are restored on the next start. The public methods build a job, write its file and put it
 * on a staging queue. A wait thread calls notifyWait on each staged job and moves it to the
 * processing queue, where a second thread runs it, publishes progress 0 and 1, reports success and
 * deletes its file. Failures go into mFailedJobs, one per project, together with the job's JSON,
 * so that retry, retryAll, cancel and forceLock can act on them later. Status and cancel methods
 * read the queues, the job being handed over, the running job and the failed list from other
 * threads, and destroy stops the processing loop through the shutdown flag and a terminate
 * sentinel.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;

import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.remote.RemoteStatus;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;

public class ServiceProjects implements Destroyable {
    /**
     * Subdirectory of the queue storage that holds one JSON file per saved job, named by job id;
     * restore lists it, and success and cancel delete from it.
     */
    private static final String DIR_JOBS = "jobs";
         /**
          * Data source over serviceDir/unix; every job file is read and written through it.
          */
         private final std.datasource.DataSource mQueueStorage;
    /**
     * Queue the processing thread takes from; jobs reach it only through the wait thread, except
     * the terminate sentinel that destroy puts in directly.
     */
    private final BlockingQueue<ProjectJob>  mProjectJobs;
    /**
     * Staging queue filled by addJob and drained only by the wait thread.
     */
    private final BlockingQueue<ProjectJob>  mProjectJobsToWait;
    /**
     * Runs the restore pass and then the processing loop; the constructor submits restore first.
     */
    private final Executor                   mExecutor;
    /**
     * Runs only the wait loop that moves jobs from the staging queue to the processing queue.
     */
    private final Executor                   mWaitExecutor;
    /**
     * Failed jobs, at most one per project id because notifyFail replaces older entries; every
     * access synchronizes on the list itself.
     */
    private final List<FailedJob>            mFailedJobs;
    /**
     * Set by destroy, by an interrupt or by the terminate sentinel; both loops check it before
     * each take().
     */
    private volatile boolean shutdown;
    private       Context    mContext;
    /**
     * Job the processing loop is running, null between jobs; status and cancel methods read it
     * without a lock and copy it into a local first.
     */
    private       ProjectJob mCurrentJob;
    // The job the wait thread has taken from mProjectJobsToWait and not yet put into mProjectJobs.
    private volatile ProjectJob mHandOffJob;
    private final CWWorkspace mWorkspace;
    private final Cart        mCart;
    private XTCIService mXtciService;

    public ServiceProjects(CWWorkspace workspace, Cart cart, File serviceDir,XTCIService xtciService, Context context) {
        this.mWorkspace = workspace;
        this.mCart = cart;
        // Job files live in the unix subdirectory; if it cannot be created for lack of access,
        // construction fails with a Panic.
        File queueStorageFileSystemDir = new File(serviceDir, "unix");
        mProjectJobs = new LinkedBlockingQueue<>();
        mProjectJobsToWait = new LinkedBlockingQueue<>();
        mExecutor = Exec.newFixedThreadPool(1, "central project queue", 1);
        mWaitExecutor = Exec.newFixedThreadPool(1, "notify wait executor", 1);
        mFailedJobs = new ArrayList<>();
        mXtciService = xtciService;
        mContext=context;
        try {
            Files.mkdirs(queueStorageFileSystemDir);
        } catch (Files.AccessDeniedException e) {
            throw new std.Panic(e);
        }
        mQueueStorage = VFS.subDataSource("ServiceProjects.QueueStorage", queueStorageFileSystemDir).get();
        // Restore is submitted to mExecutor ahead of the processing loop below, and the restored
        // jobs go through the normal staging path.
        restoreQueueAsync();


        // Wait loop: each job taken from the staging queue is published as mHandOffJob while
        // notifyWait runs and a 10 ms pause passes, and is then offered to the processing queue.
        // mHandOffJob is cleared only after the offer, so from the moment it is set until then,
        // status checks find the job in at least one place.
        Task.create(mWaitExecutor, () -> {
            while (!shutdown) {
                try {
                    ProjectJob job = mProjectJobsToWait.take(); // blocks until a job is queued
                    mHandOffJob = job;
                    job.notifyWait();
                    Thread.sleep(10);
                    mProjectJobs.offer(job);
                    mHandOffJob = null;
                } catch (InterruptedException e) {
                    // An interrupt ends the loop, because shutdown is checked before the next
                    // take().
                    shutdown = true;
                    LoggerFactory.getLogger(getClass()).warn("notify wait failed: ", e);
                }
            }
            return Result.none();
        }).logErr();

        Task.create(mExecutor, () -> {
            try {
                while (!shutdown) {
                    try {
                        ProjectJob job = mProjectJobs.take(); // blocks until a job is queued
                        mCurrentJob = job;
                        try {
                            // The sentinel from destroy is recognised by its kind, and its
                            // process() is never called.
                            if (job.getKind() == QueueJobKind.TERMINATE) {
                                shutdown = true;
                            } else {
                                // Progress is published as 0 before process() and as 1 after it,
                                // on the job's own progress context.
                                job.notifyProcessing();
                                job.getProgressContext().publishProgress(0f);
                                job.process();
                                job.getProgressContext().publishProgress(1f);
                                job.notifySuccess();

                                // The job file is deleted only after success, on a background
                                // executor; a failed job keeps its file, so it is restored on the
                                // next start.
                                Task.create(Exec.inMainBackground(), () -> {
                                    Result<None, DSErr> err = DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId()));
                                    err.logErr();
                                    return err;
                                });
                            }
                        } catch (InterruptProcessingException interrupt) {
                            // Thrown only by the terminate sentinel's process(); it ends the loop
                            // without reporting a failure.
                            shutdown = true;
                        } catch (Throwable e) {
                            // Any other exception counts as a cancellation if cancel or cancelAll
                            // flagged the job, and otherwise as a failure recorded by notifyFail.
                            if (job.isCanceled()) {
                                LoggerFactory.getLogger(getClass()).warn("job has been cancelled: ", e);
                                job.notifyCancel();
                            } else {
                                LoggerFactory.getLogger(getClass()).warn("job has failed: ", e);
                                notifyFail(job, e);
                            }
                        } finally {
                            // Cleared on every outcome, so status checks stop matching the
                            // finished job.
                            mCurrentJob = null;
                        }
                    } catch (InterruptedException e) {
                        shutdown = true;
                    }
                }
            } finally {
                LoggerFactory.getLogger(getClass()).info("shutdown projects queue");
            }
            return Result.none();
        }).logErr();
    }

    /**
     * Replaces any earlier failure of the same project with this one and stores the job's JSON so
     * that retry can rebuild it; the job itself is notified after the lock is released.
     */
    private void notifyFail(ProjectJob job, Throwable e) {
        synchronized (mFailedJobs) {
            //remove old job for the same project, if present
            List<FailedJob> failedJobs = new ArrayList<>(mFailedJobs);
            for (FailedJob j : failedJobs) {
                if (j.getLocalOrRemoteId().equals(job.getProjectId())) {
                    mFailedJobs.remove(j);
                }
            }

            mFailedJobs.add(new FailedJob(e, job.getProjectId(), job.getJobId(), job.toJson()));
        }
        job.notifyFail(e);

    }

    /**
     * Reads every file under jobs/ and re-queues each job it can parse, without rewriting its
     * file. Files that cannot be read, are not valid JSON or do not parse to a job are deleted, so
     * they are not tried again on each start. If the directory listing fails, the error is only
     * logged.
     */
    private void restoreQueueAsync() {
        Task.create(mExecutor, () -> {
            Result<List<DTO>, DSErr> list = DS.list(mQueueStorage, Path.create(DIR_JOBS));
            list.logErr();
            if (list.isOk()) {
                LoggerFactory.getLogger(getClass()).info("restoring {} jobs", list.get().size());
                for (DTO dto : list.get()) {
                    Result<Path, DSErr> dsErrPathResult = dto.get(DTPath.class);
                    dsErrPathResult.assertOk(); //must be present
                    Path path = dsErrPathResult.get();
                    Result<String, DSErr> ret = DS.readUTF8(mQueueStorage, path);
                    ret.logErr();
                    if (ret.isOk()) {
                        try {
                            JSONObject obj = new JSONObject(ret.get());
                            Optional<? extends ProjectJob> childJobOpt = ProjectJob.parse(this, obj);
                            if (childJobOpt.isPresent()) {
                                LoggerFactory.getLogger(getClass()).info("restored {}", obj);

                                // Only push and pull jobs restart the foreground transfer service,
                                // as push() and pull() do when they first queue such jobs.
                                if(QueueJobKind.PUSH.equals(childJobOpt.get().getKind()) || QueueJobKind.PULL.equals(childJobOpt.get().getKind())) {
                                    CMPTransferForegroundService.startForegroundService(getContext(), getBroadcastingId(childJobOpt.get().getProjectId()), childJobOpt.get().getKind());
                                }
                                // false, because the file just read is already the saved copy.
                                addJob(childJobOpt.get(), false);
                            } else {
                                LoggerFactory.getLogger(getClass()).warn("cannot restore job", path);
                                DS.delete(mQueueStorage, path).logErr();
                            }
                        } catch (JSONException e) {
                            LoggerFactory.getLogger(getClass()).warn("failed to read json restore-job-config", e);
                            DS.delete(mQueueStorage, path).logErr();
                        }
                    } else {
                        DS.delete(mQueueStorage, path).logErr();
                    }
                }
            }
            return Result.none();
        }).logErr();
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Throws Panic when the article provider has no key account entity.
     */
    int getKeyaccount() {
        CWResources cwResources = getCwResources();
        try {
            return cwResources.getArticleProvider().getKeyaccount();
        } catch (EntityNotFoundException e) {
            throw new Panic(e);
        }
    }

    CWResources getCwResources() {
        return getWorkspace().getCWResources();
    }

    /**
     * Publishes on the standard bus under the same channel id as getBroadcastingId, so project abc
     * uses srp/abc.
     */
    ServiceProjectProgress getBroadcastBus(String id) {
        return MessageBusFactory.getStandardBroadcastingBus().publish(getBroadcastingId(id), ServiceProjectProgress.class);
    }

    Cart getCart() {
        return mCart;
    }

    public CWWorkspace getWorkspace() {
        return mWorkspace;
    }

    /**
     * Channel id shared by the progress bus and the foreground transfer service; for id 42 it is
     * srp/42.
     */
    public String getBroadcastingId(String localOrRemoteId) {
        return "srp/" + localOrRemoteId;
    }

    /**
     * Starts the foreground transfer service before queueing; notifyWait is called here, again in
     * addJob and once more in the wait loop.
     */
    public void push(String projectLocalId,
                     AbsAnalyticsCewe analytics,
                     CWResourcesFactory rsFac,
                     File zipAssets,
                     boolean imported,
                     CMPNewProject.OpsOrderData opsOrderData,
                     CMPSession session,
                     Collection<String> crmOrderIds, XTCIClientData clientData) {

        ProjectJob job = new ProjectJobPush(this, projectLocalId, analytics, rsFac, zipAssets, imported, opsOrderData, session, crmOrderIds, clientData);
        CMPTransferForegroundService.startForegroundService(getContext(), getBroadcastingId(projectLocalId), job.getKind());
        job.notifyWait();
		addJob(job);
    }

    /**
     * The foreground service is started with PULL before the job exists, so it is already running
     * when the job is staged.
     */
    public void pull(String projectId, AbsAnalyticsCewe analytics) {
        CMPTransferForegroundService.startForegroundService(getContext(), getBroadcastingId(projectId), QueueJobKind.PULL);
        addJob(new ProjectJobPull(this, projectId, analytics));
    }

    /**
     * Like the queueing methods below, the job is saved and staged by addJob and runs after every
     * job already queued.
     */
    public void rename(String projectId, String newName) {
        addJob(new ProjectJobRename(this, projectId, newName));
    }

    public void restore(String projectId, Snapshot snapshot) {
        addJob(new ProjectJobRestore(this, projectId, snapshot));
    }

    public void delete(String projectId, boolean onDevice) {
        ProjectJobDelete job = new ProjectJobDelete(this, projectId, onDevice);
        addJob(job);
    }

    public void clone(String projectId, Optional<String> targetName) {
        ProjectJobClone job = new ProjectJobClone(this, projectId, targetName);
        addJob(job);
    }

    public void export(String projectId, File destination, boolean includeSnapshots) {
        ProjectJobExport job = new ProjectJobExport(this, projectId, destination, includeSnapshots);
        addJob(job);
    }

    public void importAll() {
        ProjectJobImportAll job = new ProjectJobImportAll(this);
        addJob(job);
    }

    /**
     * A missing CMP source or session becomes a ServiceUnavailable error instead of an exception.
     */
    public Result<CMPProject, DSErr> getRemoteProject(String remoteId) {
        try {
            return getCMP().getProject(remoteId);
        } catch (ProcessingException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "myphotos is not configured"));
        }
    }

    /**
     * Queues a new job and writes its file first.
     */
    private void addJob(ProjectJob job) {
        addJob(job, true);
    }

    /**
     * The job's file is written on the caller's thread before the job is queued. A job whose
     * toJson() returns null is queued but never persisted. Callers pass false when the file
     * already exists, as in restore and replay.
     */
    private void addJob(ProjectJob job, boolean persistFirst) {
        job.notifyWait();
        if (persistFirst) {
            JSONObject obj = job.toJson();
            if (obj != null) {
                DS.writeUTF8(mQueueStorage, Path.create(DIR_JOBS, job.getJobId()), obj.toString()).logErr();
                LoggerFactory.getLogger(getClass()).info("saved {}", obj);
            }
        }
        // offer on an unbounded LinkedBlockingQueue does not fail for lack of space, so its result
        // is ignored.
        mProjectJobsToWait.offer(job);
    }

    /**
     * Looks at queued jobs before the running one and ignores staged and failed jobs, so a job
     * still in the staging queue is not found; the first match by job id or project id wins.
     */
    public Optional<ProjectJob> getProjectJob(String projectId) {
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, projectId)) {
                return Optional.some(job);
            }
        }

        ProjectJob cur = mCurrentJob;
        if (cur != null) {
            if (applies(cur, projectId)) {
                return Optional.some(cur);
            }
        }

        return Optional.none();
    }

    /**
     * Fetches the remote project list on the low-priority executor; a missing CMP session and a
     * list error both become an AsyncErr of type Failed, and errors are logged.
     */
    public Task<List<CMPProject>> listRemoteProjects() {

        Task<List<CMPProject>> task = Task.create(Exec.inLowPriority(), () -> {
            Result<List<CMPProject>, DSErr> ret;
            try {
                ret = getCMP().getProjects();
            } catch (ProcessingException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
            if (ret.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, ret.getErr()));
            }
            return Result.ok(ret.get());
        });
        task.logErr();

        return task;
    }

    /**
     * A project without a remote id gets an empty status on master without any network work.
     * Otherwise the local project data source and the remote pack repository are opened, and the
     * first status entry from the local repository is returned, or an empty master status if there
     * is none.
     */
    public Task<RemoteStatus> compareWithRemote(DTO project) {
        Task<RemoteStatus> task = Task.create(Exec.inLowPriority(), () -> {
            WIZDataSource dataSource;
            // The local id is the last segment of the DTO's id path.
            String localId = project.get(DTId.class).get().getLastSegment();
            String remoteId = project.get(DTRemoteProjectId.class, null);

            if (remoteId == null) {
                return Result.ok(new RemoteStatus("master", null, new ArrayList<>(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            }

            Result<DataSource, DSErr> ret = getWorkspace().loadProjectDataSource(localId);
            if (ret.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, ret.getErr()));
            }

            Result<CMPRemotePackRepository, DSErr> remoteRepoRet;
            try {
                remoteRepoRet = CMPRemotePackRepository.open(getCMP(), remoteId, null);
            } catch (ProcessingException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
            if (remoteRepoRet.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, remoteRepoRet.getErr()));
            }
            // Cast to WIZDataSource to reach getWiz() for the status comparison.
            dataSource = (WIZDataSource) ret.get();
            try {
                List<RemoteStatus> remoteStatus = dataSource.getWiz().getRemoteStatus(remoteRepoRet.get(), false);
                if (remoteStatus.size() > 0) {
                    return Result.ok(remoteStatus.get(0));
                }
                return Result.ok(new RemoteStatus("master", null, new ArrayList<>(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            } catch (PullException | LockException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
        });
        return task;
    }


    /**
     * Runs under a waiting dialog on the current activity and replays only the first failed job
     * that matches the id; a push job brings its required sources online first.
     */
    public void retry(String localOrRemoteId) {
        WaitingDialog.forRunnable(UIController.getInstance(null).getActivity(), false, null, () -> {
            synchronized (mFailedJobs) {
                for (FailedJob j : mFailedJobs) {
                    if (applies(j, localOrRemoteId)) {
                        mFailedJobs.remove(j);
                        j.replay(this, true);
                        // Leaving the loop right after remove avoids further iteration over the
                        // changed ArrayList, which would throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        });

    }

    /**
     * Replays every failed job without bringing sources online; iterating over a copy allows
     * removal from mFailedJobs.
     */
    public void retryAll() {
        synchronized (mFailedJobs) {
            List<FailedJob> failedJobs = new ArrayList<>(mFailedJobs);
            for (FailedJob j : failedJobs) {
                mFailedJobs.remove(j);
                j.replay(this, false);
            }
        }
    }


    /**
     * True when a failed job matches by job id or project id.
     */
    public boolean isRetryable(String localOrRemoteId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localOrRemoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The jobs the wait thread has not yet put into mProjectJobs: those waiting and the one it
     * hands over.
     */
    private List<ProjectJob> jobsNotHandedOver() {
        // Copied so callers iterate over a snapshot; the hand-off job can briefly be in
        // mProjectJobs as well, because the wait loop clears mHandOffJob after the offer.
        List<ProjectJob> jobs = new ArrayList<>(mProjectJobsToWait);
        ProjectJob handOff = mHandOffJob;
        if (handOff != null) {
            jobs.add(handOff);
        }
        return jobs;
    }

    /**
     * Returns true, if there is no scheduled job, none in progress and none failed
     *
     * @param localId the job or project id
     * @return true if safe to modify
     */
    public boolean isSafeToModify(String localId) {
        // Checked in pipeline order: staged and handed-over jobs, queued jobs, the running job,
        // then failed jobs.
        for (ProjectJob job : jobsNotHandedOver()) {
            if (applies(job, localId)) {
                return false;
            }
        }
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, localId)) {
                return false;
            }
        }

        ProjectJob cur = mCurrentJob;
        if (cur != null) {
            if (applies(cur, localId)) {
                return false;
            }
        }

        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localId)) {
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Cancels the current job and all queued jobs
     */
    public void cancelAll() {
        // Staged, queued and running jobs lose their files and are flagged, but they stay in the
        // queues; the processing loop reports a flagged job as cancelled only if its processing
        // throws. Failed jobs are left untouched.
        for (ProjectJob job : jobsNotHandedOver()) {
            DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
            job.setCanceled(true);
        }
        for (ProjectJob job : mProjectJobs) {
            DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
            job.setCanceled(true);
        }
        ProjectJob job = mCurrentJob;
        if (job != null) {
            DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
            job.setCanceled(true);
        }
    }

    /**
     * The running job and jobs not yet handed to the processing queue are only flagged, while the
     * first matching queued job is removed and told at once. At most one failed entry is dropped as
     * well.
     */
    public void cancel(String localId) {
        ProjectJob cur = mCurrentJob;
        if (cur != null) {
            if (applies(cur, localId)) {
                DS.delete(mQueueStorage, Path.create(DIR_JOBS, cur.getJobId())).logErr();
                cur.setCanceled(true);
            }
        }
        for (ProjectJob job : jobsNotHandedOver()) {
            if (applies(job, localId)) {
                DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                job.setCanceled(true);
            }
        }

        // Iteration over a LinkedBlockingQueue is weakly consistent, so remove during it does not
        // throw; break stops after the first match.
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, localId)) {
                mProjectJobs.remove(job);
                DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                job.notifyCancel();
                break;
            }
        }


        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localId)) {
                    DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                    mFailedJobs.remove(job);
                    // The failed entry holds only JSON, so a job object is parsed from it just to
                    // send the cancel notification; if parsing yields nothing, no notification is
                    // sent.
                    Optional<?> obj = ProjectJob.parse(this, job.getSerializedJob());
                    ProjectJob pjob = (ProjectJob) obj.asNullable();
                    if (pjob != null) {
                        pjob.notifyCancel();
                    }
                    // break also prevents further iteration over the ArrayList after remove.
                    break;
                }
            }
        }
    }

    /**
     * Returns the stored exception of the first failed job that matches the id.
     */
    public Optional<Throwable> getLastFailure(String localId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localId)) {
                    return Optional.some(job.getFailure());
                }
            }
        }
        return Optional.none();
    }

    /**
     * Sets forceLock in the stored JSON of every matching failed job, so the job that replay
     * parses carries the flag; the file on disk is not rewritten.
     */
    public void forceLock(String localId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localId)) {
                    job.setForceLock(true);
                }
            }
        }
    }

    /**
     * Matches a failed job by job id or by project id; job j1 for project p1 matches both j1 and
     * p1.
     */
    private boolean applies(FailedJob job, String localOrRemoteId) {
        if (job.getJobId().equals(localOrRemoteId) || job.getLocalOrRemoteId().equals(localOrRemoteId)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule for staged, queued and running jobs, using the job's project id.
     */
    private boolean applies(ProjectJob job, String localOrRemoteId) {
        if (job.getJobId().equals(localOrRemoteId) || job.getProjectId().equals(localOrRemoteId)) {
            return true;
        }
        return false;
    }


    /**
     * Scans the local project for the online sources it uses, brings them online and then runs
     * exactly one of the two callbacks on the calling thread; synchronized on this service, so two
     * calls never overlap.
     */
    public synchronized void bringDataSourcesOnline(Runnable finishCallback,
                                                    Runnable failedCallback,
                                                    String lokalId,
                                                    Context context,
                                                    Collection<String> optReturnAllIds,
                                                    String... ignored) {
        Result<? extends Collection<String>, ?> ret = Common.scanProjectForOnlineSources(getWorkspace(), lokalId);
        if (ret.hasErr()) {
            failedCallback.run();
            return;
        }
        // Receives every scanned id before cwcloud is added and the ignored ids are removed.
        if (optReturnAllIds != null) {
            optReturnAllIds.addAll(ret.get());
        }

        // Example: the scan gives [gdrive, cwcloud] and ignored is [gdrive]; cwcloud moves to the
        // front, giving [cwcloud, gdrive], then gdrive is dropped, giving [cwcloud]. cwcloud is
        // added even if the scan did not report it, but it is removed again if it is ignored.
        List<String> ids = new ArrayList<>(ret.get());
        ids.remove("cwcloud");
        ids.add(0, "cwcloud");// the cloud source always comes first
        for (String s : ignored) {
            ids.remove(s);
        }

        Result<?, ?> accountServiceRet = Common.bringSourcesOnline(context, ids);
        if (accountServiceRet.isOk()) {
            finishCallback.run();
        } else {
            failedCallback.run();
        }
    }

    /**
     * Looks up the source with id SourceCWCloud, casts its data source to DataSourceCeweMyPhotos
     * and returns its session; a missing source or a session error is thrown as
     * ProcessingException.
     */
    public ISession getCMP() throws ProcessingException {
        ISourceManager sourceManager = SM.get();
        Optional<ISourceManager.ISource> cewecloudOpt = sourceManager.getSourceBySourceId("SourceCWCloud");
        if (!cewecloudOpt.isPresent()) {
            throw new ProcessingException("CMP datasource is missing");
        }
        DataSourceCeweMyPhotos ds = (DataSourceCeweMyPhotos) cewecloudOpt.get().getDataSource();
        Result<ISession, DSErr> session = ds.getSession();
        if (session.hasErr()) {
            throw new ProcessingException("CMP session is not available", session.getErr().asException());
        }
        return session.get();

    }

    DataSourcePool getPool() {
        return getWorkspace().getGlobalPool();
    }

    @Override
    public void destroy() {
        shutdown = true;
        // Sentinel with an empty project id; it has no JSON form, so it is never saved or
        // replayed.
        mProjectJobs.offer(new ProjectJob(this, "") {

            @Override
            public void process() throws ProcessingException {
                throw new InterruptProcessingException();
            }

            @Override
            public QueueJobKind getKind() {
                return QueueJobKind.TERMINATE;
            }

            @Override
            JSONObject toJson() {
                return null;
            }
        });
    }

    public XTCIService getXtciService() {
        return mXtciService;
    }

    /**
     * Thrown only by the destroy sentinel; the processing loop stops on it without calling
     * notifyFail.
     */
    private static class InterruptProcessingException extends ProcessingException {
    }

    /**
     * Record of a failed job: its exception, its ids and its JSON form, from which replay builds a
     * fresh job.
     */
    private static class FailedJob {
        private final Throwable mFailure;
        private final String    mJobId;
        private final String    mLocalOrRemoteId;
        /**
         * Changed in place by setForceLock.
         */
        private final JSONObject mSerializedJob;


        FailedJob(Throwable e, String localOrRemoteId, String jobId, JSONObject serializedJob) {
            mFailure = e;
            mLocalOrRemoteId = localOrRemoteId;
            mJobId = jobId;
            mSerializedJob = serializedJob;
        }

        Throwable getFailure() {
            return mFailure;
        }

        String getJobId() {
            return mJobId;
        }

        String getLocalOrRemoteId() {
            return mLocalOrRemoteId;
        }

        JSONObject getSerializedJob() {
            return mSerializedJob;
        }

        /**
         * Parses the stored JSON into a new job; when bringSourcesOnline is set, a push job first
         * brings its required sources online. A job of any kind restarts the foreground transfer
         * service and is staged without rewriting its file. Nothing happens if parsing yields no
         * job.
         */
        void replay(ServiceProjects srp, boolean bringSourcesOnline) {
            Optional<?> obj = ProjectJob.parse(srp, getSerializedJob());
            if (obj.isPresent()) {
                if (bringSourcesOnline) {
                    if(obj.asNullable() instanceof  ProjectJobPush) {
                        ((ProjectJobPush) obj.asNullable()).bringRequiredSourcesOnline();
                    }
                }
                ProjectJob job = (ProjectJob) obj.get();
                CMPTransferForegroundService.startForegroundService(srp.getContext(), srp.getBroadcastingId(job.getProjectId()), job.getKind());
                srp.addJob(job, false);
            }
        }

        void setForceLock(boolean force) {
            mSerializedJob.put("forceLock", force);
        }

    }

}
