package de.brilaro.cewe.applib.core.service.projects;

import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.json.JSONObject;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Pull project job.
 * <p/>
 * This means, one supplies a remote project id and we pull this project to the device.
 * If the remote project id does not have a local partner yet, we create one.
 */
 class ProjectJobPull extends ProjectJob
{
    /**
     * One delegator serves every step; its progress type is switched before each phase so that all
     * phases map onto one overall range.
     */
    private ProgressDelegator mProgressDelegator = new ProgressDelegator();
    /**
     * This stays null for jobs rebuilt by parse, which is why every analytics call is
     * null-checked.
     */
    private AbsAnalyticsCewe mAnalytics;

    /**
     *  Constructor
     *
     * @param projectService the project service
     * @param cmpProjectId pull this remote project c3 id. If it does not exist anymore, it won't recreate it
     * @param analytics used to trigger analytics events
     */
     ProjectJobPull(ServiceProjects projectService, String cmpProjectId, AbsAnalyticsCewe analytics)
    {
        super(projectService, cmpProjectId);
        mAnalytics = analytics;
    }

    /**
     * Used only by parse. It leaves mAnalytics null, so a job restored from JSON sends no
     * analytics events.
     */
    private ProjectJobPull(ServiceProjects projectService, String id, String cmpProjectId)
    {
        super(projectService, id, cmpProjectId);
    }

    /**
     * Returns none when "type" is missing or is not PULL. "forceLock" defaults to false when it is
     * absent.
     */
    static Optional<ProjectJobPull> parse(ServiceProjects ps, JSONObject obj)
    {
        if (obj.optString("type", "").equals(QueueJobKind.PULL.name())) {
            ProjectJobPull j = new ProjectJobPull(ps, obj.getString("id"), obj.getString("cmpId"));
            j.setForceLock(obj.optBoolean("forceLock", false));
            return Optional.some(j);
        }

        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException
    {
        waitOrCancel();

        Result<DataSource, DSErr> ds = getWorkspace().getIndex();
        if (ds.hasErr()) {
            throw new ProcessingException("the index cannot be loaded", ds.getErr().asException());
        }

        String cmpId = getProjectId();
        // Lists every index entry without a filter; the match on the remote id is done in the loop
        // below.
        Result<List<DTO>, DSErr> result = DS.list(ds.get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
        result.assertOk();

        // project id is unique among all cmp partners... therefore there must be 0..1
        DTO theProject = null;
        for (DTO obj : result.get()) {
            // Entries without a remote id give null and never match. The first match wins.
            if (cmpId.equals(obj.get(DTRemoteProjectId.class, null))) {
                theProject = obj;
                break;
            }
        }

        try {
            String projectId = null;

            //if the cmp id is unknown, then just create a new custom project. Otherwise load it.
            if (theProject == null) {
                if (mAnalytics != null) {
                   mAnalytics.eventProject(ProjectAction.DOWNLOAD);
                }

                // A null result means the remote project is gone. The job then ends without an
                // error and skips the hash resource step.
                projectId = pullNew(getCMP(), cmpId);
                if(projectId == null){
                    LoggerFactory.getLogger(getClass()).warn("failed to pull as new project {} because it does not exist anymore", cmpId);
                    return;
                }

            } else {

                if (mAnalytics != null) {
                    mAnalytics.eventProject(ProjectAction.UPDATE_DOWN);
                }

                // The local project id is the last segment of the entry's DTId.
                Id dtId = theProject.get(DTId.class).get();
                projectId = dtId.getLastSegment();
                Result<CMPRemotePackRepository, DSErr> remote = CMPRemotePackRepository.open(getCMP(), cmpId, null);
                // An existing project is pulled and then pushed back (isNew false).
                pull(projectId, remote, false);

            }

            // finally, ensure, that all hash resources are locally available
            // this is only done for local style resources
            switch (getOnlineResourceMode()) {
                // Cloud style needs no local copies. Any mode other than these two panics.
                case CLOUD_STYLE:
                    break;
                case LOCAL_STYLE:{
                    ensureHashResourcesOnDevice(projectId);
                    break;
                }

                default:
                    throw new Panic();
            }


        } catch (LockException ex) {
            // Deletes the lock on the cmp id and reruns the whole job from the start, reloading
            // the index and sending the analytics event again.
            if (isForceLock()) {
                deleteLock(cmpId);
                process();
            } else {
                throw new ProcessingException(ex);
            }
        } catch (PullException | PushException e) {
            throw new ProcessingException(e);
        }
    }

    /**
     * Downloads only resources of models that implement ProjectResourceAccess; any other model is
     * left alone. An incompatible protocol version is logged and skipped.
     */
    private void ensureHashResourcesOnDevice(String projectId) throws ProcessingException
    {
        Result<CWProject, DSErr> proj = (Result) getWorkspace().load(projectId);
        if(proj.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)){
            // this can happen, if somebody edits something and already
            // updated the dependencies (models, services, ...) but the local (still running!) CEWE App
            // cannot yet handle this stuff and throws, if the cloud has files more recent than the one he knows.
            // This may happen during an update over all CEWE Apps.
            LoggerFactory.getLogger(getClass()).warn("downloaded an incompatible project, ignoring hashResources");
            return;
        }

        if (proj.hasErr()) {
            throw new ProcessingException("failed load project", proj.getErr().asException());
        }

        //using the autoloader within the DAO, this should not fail, unless some Wiz or GFW error has triggered, which should not have been able to happen
        Object theModel = proj.get().getModel().asNullable();
        if(theModel == null){
            throw new ProcessingException("Project has no model");
        }

        if (theModel instanceof ProjectResourceAccess) {
            ProjectResourceAccess resAcc = (ProjectResourceAccess) theModel;
            List<Id> ids = new ArrayList<>();
            for(ProjectResourceAccess.ResourceHolder rh : resAcc.getResources()){
                Id id = rh.getId();
                // Only ids from the "hr" data source are hash resources; null ids are skipped.
                if(id != null && id.getDataSourceId().equals("hr")){
                    ids.add(id);
                }
            }

            DataSourceHashResources hr = getHashResources();
            DataSourceHashResources.HashResourceContext res = hr.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, ids);

            // Download progress fills the overall range 0.1..1.0.
            mProgressDelegator.setProgressType(ProgressType.RESOURCE_DOWNLOAD);
            res.downloadResources(new Progress<ByteProgress>() {
                @Override
                public void publishProgress(ByteProgress value) {
                    mProgressDelegator.publishProgress(value.getProgress());
                }

                @Override
                public boolean isInterrupted() {
                    return mProgressDelegator.isInterrupted();
                }
            });

            if(ids.size() == 0){
                // With nothing to download, reports 0.1 + 0.9 * 0.9 = 0.91 overall.
                mProgressDelegator.publishProgress(0.9f);
            }
        }
    }

    /**
     * This will create a local project and may return it. If it cannot be found in the cmp anymore,
     * null is returned.
     * @param cmp used to communicate with the cmp
     * @param cmpProjectId to pull the local project from
     * @return returns the local project id, which may be locally identical or not
     */
    private String pullNew(ISession cmp, String cmpProjectId) throws ProcessingException, LockException, PullException, PushException
    {
        Result<CMPProject, DSErr> cmpResult = cmp.getProject(cmpProjectId);
        // A remote that no longer exists returns null rather than throwing. Any other error
        // throws.
        if(cmpResult.isErr(DSErr.DSErrType.ResourceNotFound)){
            return null;
        }
        if (cmpResult.hasErr()) {
            throw new ProcessingException(cmpResult.getErr().asException());
        }

        CMPProject cmpProject = cmpResult.get();
        JSONObject meta = new JSONObject(cmpProject.getClientMetaInfo());
        // The local project id comes from the client meta info, not from the cmp id.
        String id = meta.getString("id");

        try {
            // Starting and then stopping a custom project creates an empty local project with this
            // id. If the id is rejected, the code tries to open an existing data source with that
            // id instead.
            getWorkspace().startCustomProject(id, true);
            getWorkspace().stopCustomProject(id);
        } catch (CWWorkspace.InvalidProjectId invalidProjectId) {
            LoggerFactory.getLogger(getClass()).warn("failed to create custom project ", invalidProjectId);
            Result<DataSource, DSErr> result = getWorkspace().loadProjectDataSource(id);
            result.logErr();
            if (!result.isOk()) {
                throw new ProcessingException("unable to recover local project to pull a remote into. local=" + id + " remote=" + cmpProjectId);
            } else {
                LoggerFactory.getLogger(getClass()).info("looks good, was able to open it");
                Lang.destroy(result.get());
            }
        } catch (IOException e) {
           throw new ProcessingException(e);
        }

        // Errors from opening the remote are handled inside pull.
        Result<CMPRemotePackRepository, DSErr> remote = CMPRemotePackRepository.open(cmp, cmpProjectId, null);
        pull(id, remote, true);
        return id;
    }

    private void pull(String localId, Result<CMPRemotePackRepository, DSErr> remote, boolean isNew) throws ProcessingException, LockException, PullException, PushException
    {
        // A missing remote is logged only. The caller still goes on to the hash resource step.
        if(remote.isErr(DSErr.DSErrType.ResourceNotFound)){
            LoggerFactory.getLogger(getClass()).warn("failed to pull remote into existing project {} because remote does not exist anymore", localId);
            // TODO if the remote does not exist anymore, this is really a problem, but we currently do not
            // TODO a) remove projects if remote isDeleted
            // TODO b) the user has manually deleted the remote
            return;
        }
        if (remote.hasErr()) {
            throw new ProcessingException(remote.getErr().asException());
        }

        Result<DataSource, DSErr> dsResult = getWorkspace().loadProjectDataSource(localId);
        if (dsResult.hasErr()) {
            throw new ProcessingException(dsResult.getErr().asException());
        }
        // The pull and push below need the Wiz behind the data source, so this cast requires a
        // WIZDataSource.
        WIZDataSource ds = (WIZDataSource) dsResult.get();

        try {
            // New project: the pull maps to 0..0.1. Existing project: the pull maps to 0..0.05 and
            // the push to 0.05..0.1.
            if(isNew){
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PULL_ONLY);
            } else {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PULL);
            }
            Wiz wiz = ds.getWiz();
            wiz.pull("master", remote.get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, mProgressDelegator);

            if(!isNew) {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PUSH);
            }
            // Pushes the merged local state back, using the same branch and merge strategy as the
            // pull.
            ds.getWiz().push("master", remote.get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE,mProgressDelegator);
            // The index is refreshed after the push; an error here is only logged.
            getWorkspace()
                    .updateIndex(localId)
                    .logErr();
        } finally {
            // Runs even when pull or push throws, so the data source is always released.
            Lang.destroy(ds);
        }
    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.PULL;
    }

    @Override
    JSONObject toJson()
    {
        // The keys must match parse: "type", "cmpId", "id", "forceLock".
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("cmpId", getProjectId());
        obj.put("id", getJobId());
        obj.put("forceLock", isForceLock());
        return obj;
    }

    private enum ProgressType{
       RESOURCE_DOWNLOAD,
        REPOSITORY_UPDATE_PULL,
        REPOSITORY_UPDATE_PUSH,
        REPOSITORY_UPDATE_PULL_ONLY,
    }

    /**
     * Maps the progress of the single steps onto the overall progress of the job.
     */
    private class ProgressDelegator implements Progress<Float>{
        ProgressType mType;

        ProgressDelegator(){
            // This default applies until a phase sets its own type.
            mType = ProgressType.REPOSITORY_UPDATE_PULL;
        }

        public void setProgressType(ProgressType type){
            mType = type;
        }

        @Override
        public void publishProgress(Float value) {
            switch(mType){

                case RESOURCE_DOWNLOAD:
                    getProgressContext().publishProgress(0.1f + 0.9f * value);
                    break;
                case REPOSITORY_UPDATE_PULL_ONLY:
                    getProgressContext().publishProgress(0.1f * value);
                    break;
                case REPOSITORY_UPDATE_PULL:
                    getProgressContext().publishProgress(0.05f * value);
                    break;
                case REPOSITORY_UPDATE_PUSH:
                    getProgressContext().publishProgress(0.05f + (0.05f * value));
                    break;
            }
        }

        @Override
        public boolean isInterrupted() {
            // Cancelling the job's progress context also interrupts the pull, push and download.
            return getProgressContext().isInterrupted();
        }
    }
}
