/*
 * Holds the current local and remote project lists, reloads them asynchronously and tells
 * registered listeners about every change. Each refresh takes two tags, one for the local half and
 * one for the remote half, and records them in a PendingRefresh. Each half ends through setLocal,
 * setRemote or checkStop, and listeners get onUpdateStop only once both tags of that refresh are
 * done. Local projects come from a background query of the workspace index. Remote projects come
 * from the cloud source after an online check. Both results are applied on the main executor. The
 * counting methods group the current lists by category or by health status and skip any model kind
 * the workspace does not support.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.service.projects.CFWAClientMetaInfo;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * ProjectsDataSet aggregates the local and the remote projects plus specific information regarding the projects to present.
 */
public final class ProjectsDataSet {
    private final ServiceProjects mServiceProjects;
    private final ContextProvider mContextProvider;
    /**
     * Stays UNKOWN until the first remote refresh ends in setRemote; delete passes it to listeners
     * unchanged.
     */
    private RemoteState mRemoteState = RemoteState.UNKOWN;
    /**
     * Only the keys are read: inc drops any DTO whose DTProjectType is not a key.
     */
    private final Map<String, ?> mSupportedProjectTypes;

    private final List<ProjectDataSetSourceListener> mListener = new ArrayList<>();
    private List<DTO> mLocalProjects = new ArrayList<>();
    private List<DTO> mRemoteProjects = new ArrayList<>();
    /**
     * Holds one entry per refresh whose two halves have not both finished; checkStop removes an
     * entry once it completes.
     */
    private final List<PendingRefresh> mPendingRefreshes = new ArrayList<>();
    /**
     * Each refresh takes the next two values, so its tags differ from those of the other refreshes
     * still pending.
     */
    private int mLastTag;

    public ProjectsDataSet(ServiceProjects serviceProjects, ContextProvider contextProvider) {
        mServiceProjects = serviceProjects;
        mContextProvider = contextProvider;
        mSupportedProjectTypes = serviceProjects.getWorkspace().getProjectModelKinds();
    }

    public ContextProvider getContextProvider() {
        return mContextProvider;
    }

    public ServiceProjects getServiceProjects() {
        return mServiceProjects;
    }

    public void addListener(ProjectDataSetSourceListener l) {
        mListener.add(l);
    }

    public void removeListener(ProjectDataSetSourceListener l) {
        mListener.remove(l);
    }

    /**
     * Replaces the whole list rather than merging into it. The tag must belong to a pending
     * refresh, or checkStop panics.
     */
    private void setLocal(int tag, List<DTO> local) {
        mLocalProjects = local;
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdatedLocal(mLocalProjects);
        }
        checkStop(tag);
    }

    private void setRemote(int tag, List<DTO> remote, RemoteState state) {
        mRemoteProjects = remote;
        mRemoteState = state;
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdatedRemote(mRemoteProjects, mRemoteState);
        }
        checkStop(tag);
    }

    /**
     * Marks the tag done in the first pending refresh that holds it and panics if none does. For
     * example, a refresh with tags 3 and 4 stays pending after checkStop(3); checkStop(4)
     * completes it, removes it and sends onUpdateStop.
     */
    private void checkStop(int tag) {
        PendingRefresh pr = null;
        for (PendingRefresh p : mPendingRefreshes) {
            if (p.contains(tag)) {
                p.complete(tag);
                pr = p;
                break;
            }
        }

        if (pr == null) {
            throw new Panic();
        }

        //either stop or keep pending
        if (pr.isComplete()) {
            mPendingRefreshes.remove(pr);
            for (ProjectDataSetSourceListener l : mListener) {
                l.onUpdateStop();
            }
        }

    }

    /**
     * Matches the name against the first id segment of each remote DTO.
     */
    public boolean isRemoteProject(String prjName) {
        for (DTO dto : mRemoteProjects) {
            if (prjName.equals(dto.get(DTId.class, null).getSegment(0))) {
                return true;
            }
        }
        return false;
    }


    public List<DTO> getLocalProjects() {
        return mLocalProjects;
    }

    public List<DTO> getRemoteProjects() {
        return mRemoteProjects;
    }

    public RemoteState getRemoteState() {
        return mRemoteState;
    }

    /**
     * A name containing "-" is looked up among local projects by the last id segment; any other
     * name is looked up among remote projects by the first id segment. Only the first match is
     * deleted, and a name with no match changes nothing.
     */
    public void delete(String prjName, boolean refresh) {
        if (prjName.contains("-")) {
            //local
            for (DTO dto : mLocalProjects) {
                Id id = dto.get(DTId.class).get();
                if (id.getLastSegment().equals(prjName)) {
                    delete(id, refresh);
                    return;
                }
            }
        } else {
            //remote
            for (DTO dto : mRemoteProjects) {
                Id id = dto.get(DTId.class).get();
                if (id.getSegment(0).equals(prjName)) {
                    delete(id, refresh);
                    return;
                }
            }
        }
    }

    /**
     * Removes the id from both lists. Listeners hear about it only if something was actually
     * removed and refresh is true; each listener then gets the full start, local, remote, stop
     * sequence. No pending refresh is touched.
     */
    public void delete(Id id, boolean refresh) {
        boolean updated = Collections.removeIf(mLocalProjects, dto -> {
            return id.equals(dto.get(DTId.class, null));
        });
        updated |= Collections.removeIf(mRemoteProjects, dto -> {
            return id.equals(dto.get(DTId.class, null));
        });

        if (updated) {
            if (refresh) {
                for (ProjectDataSetSourceListener l : mListener) {
                    l.onUpdateStart();
                    l.onUpdatedLocal(mLocalProjects);
                    l.onUpdatedRemote(mRemoteProjects, mRemoteState);
                    l.onUpdateStop();
                }
            }
        }
    }

    public void refresh() {
        refresh(true, true);
    }
    /**
     * The half that is not requested is completed at once through checkStop, so the pending entry
     * can still finish. Passing false for both flags falls to the last branch, which reloads only
     * the remote projects.
     */
    public void refresh(boolean localProjects, boolean remoteProjects) {
        Log.d(this.getClass(), "refreshing data");
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdateStart();
        }

        final int t0 = ++mLastTag;
        final int t1 = ++mLastTag;

        // The entry must exist before either half starts, because a half can finish synchronously:
        // for example, refreshRemote calls checkStop directly when the source is missing, and
        // checkStop panics without a matching entry.
        mPendingRefreshes.add(new PendingRefresh(t0, t1));

        if (localProjects && remoteProjects) {
            refreshLocal(t0);
            refreshRemote(t1);
        } else if (localProjects) {
            refreshLocal(t0);
            checkStop(t1);
        } else {
            checkStop(t0);
            refreshRemote(t1);
        }
    }


    /**
     * Counts supported projects per category across both lists. Categories with no projects have
     * no key, and the TreeMap keeps the keys in ProjectCategory's natural order.
     */
    public Map<ProjectCategory, Integer> groupBy() {
        Map<ProjectCategory, Integer> v = new TreeMap<>();

        for (DTO dto : mLocalProjects) {
            inc(v, dto);
        }

        for (DTO dto : mRemoteProjects) {
            inc(v, dto);
        }

        return v;
    }

    public Map<ProjectCategory, Integer> groupByLocal() {
        return groupByLocal(null);
    }

    /**
     * Passing null for includes applies no type filter.
     */
    public Map<ProjectCategory, Integer> groupByLocal(ProjectType[] includes) {
        Map<ProjectCategory, Integer> v = new TreeMap<>();

        for (DTO dto : mLocalProjects) {
            inc(v, dto, includes);
        }

        return v;
    }



    public Map<ProjectCategory, Integer> groupByRemote() {
        return groupByRemote(null);
    }

    public Map<ProjectCategory, Integer> groupByRemote(ProjectType[] includes) {
        Map<ProjectCategory, Integer> v = new TreeMap<>();
        for (DTO dto : mRemoteProjects) {
            inc(v, dto, includes);
        }
        return v;
    }

    /**
     * Every health status is first set to 0, so each one appears even when unused. Only local
     * projects are counted, and DTOs without a health status are skipped.
     */
    public Map<DTProjectHealthStatus.ProjectHealthStatus,Integer> groupByHealth(){
        Map<DTProjectHealthStatus.ProjectHealthStatus,Integer> v = new TreeMap();
        DTProjectHealthStatus.ProjectHealthStatus[]values = DTProjectHealthStatus.ProjectHealthStatus.values();
        for (DTProjectHealthStatus.ProjectHealthStatus p : values){
            v.put(p,0);
        }
        for (DTO dto : mLocalProjects) {
            DTProjectHealthStatus.ProjectHealthStatus healthStatus = dto.get(DTProjectHealthStatus.class, null);
            if(healthStatus != null){
                Collections.incrementAndGet(v,healthStatus);
            }
        }
        return v;
    }

    private void inc(Map<ProjectCategory, Integer> map, DTO dto) {
        inc(map, dto, null);
    }

    /**
     * A DTO without DTProjectType reads as "", which is dropped unless "" is a supported kind.
     * When includes contains DAMAGED and the health abstraction can be read, DAMAGED matches only
     * projects whose health is DAMAGED. Otherwise each entry matches when its id equals the model
     * kind. A project is counted only if both fromId and fromType give a non-null result.
     */
    private void inc(Map<ProjectCategory, Integer> map, DTO dto, ProjectType[] includes) {
        String modelKind = dto.get(DTProjectType.class, "");
        if (!mSupportedProjectTypes.containsKey(modelKind)) {
            //not supported
            return;
        }

        Result<DTProjectHealthStatus, DSErr> projectHealthAbstraction = dto.getAbstraction(DTProjectHealthStatus.class);

        if (includes != null) {
            boolean contains = Arrays.any(includes, p -> {
                if(p == ProjectType.DAMAGED && projectHealthAbstraction.isOk()){
                    DTProjectHealthStatus.ProjectHealthStatus healthStatus = projectHealthAbstraction.get().getValue();
                    return healthStatus == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED;
                }
                return p.getId().equals(modelKind);
            });
            if (!contains) {
                return;
            }
        }

        //O.K.: fits to filter
        ProjectType projectType = ProjectType.fromId(modelKind);
        ProjectCategory category = ProjectCategory.fromType(projectType);
        if (projectType != null && category != null) {
            Collections.incrementAndGet(map, category);
        }
    }


    /**
     * Every path ends in exactly one setRemote or checkStop for the tag, which the pending entry
     * needs. If the online check succeeds with true, the projects are queried; if it succeeds with
     * false, the state becomes NOT_LOGGED_IN; if it fails, the state becomes NO_INTERNET. When the
     * source is missing, only the tag is completed, so the remote list, its state and
     * onUpdatedRemote are all left untouched.
     */
    private void refreshRemote(final int tag) {
        Optional<ISourceManager.ISource> op = SM.get().getSourceBySourceId("SourceCWCloud");

        if (op.isPresent()) {
            ISourceManager.ISource source = op.get();
            source.isOnline(mContextProvider, true).whenDone(Exec.inMain(), r -> {
                if (r.isOk()) {
                    if (r.get()) {
                        //only query, if the user is logged in
                        queryOnline(tag);
                    } else {
                        setRemote(tag, new ArrayList<>(), RemoteState.NOT_LOGGED_IN);
                    }
                } else {
                    setRemote(tag, new ArrayList<>(), RemoteState.NO_INTERNET);
                }
                return r;
            });
        } else {
            LoggerFactory.getLogger(ProjectsDataSet.class).warn("the source {} has not been configured", "SourceCWCloud");
            checkStop(tag);
        }
    }

    /**
     * A project is kept only when createOnlineDTO maps it and its upload percent is exactly 100; a
     * null or partial value such as 80 is logged and skipped. A failed listing clears the list and
     * sets NO_INTERNET.
     */
    private void queryOnline(int tag) {
        mServiceProjects.listRemoteProjects().whenDone(Exec.inMain(), res -> {
            res.logErr();
            if (res.isOk()) {
                final List<DTO> items = new ArrayList<>(res.get().size());
                for (CMPProject p : res.get()) {
                    Optional<DTO> map = CFWAClientMetaInfo.createOnlineDTO(p);
                    if (map.isPresent()) {


                        Integer uploadRate = p.getUploadPercent();
                        // only fully uploaded projects are listed
                        boolean inactiveProject = uploadRate == null || uploadRate != 100;
                        if (inactiveProject) {
                            LoggerFactory.getLogger(ProjectsDataSet.class).info("ignoring {} @ {}%upload", p.getId() ,uploadRate);
                        } else {
                            items.add(map.get());
                        }
                    }
                }
                setRemote(tag, items, RemoteState.LOGGED_IN);
            } else {
                setRemote(tag, new ArrayList<>(), RemoteState.NO_INTERNET);
            }
            return res;
        }).logErr();
    }

    /**
     * Runs in the background: it loads projects whose status is Normal, then appends the projects
     * marked DAMAGED if that second query succeeds. A failure of the second query is ignored. Only
     * an index failure or a failure of the first query fails the task; on the main executor this
     * completes the tag without calling setLocal, so the previous local list stays.
     */
    private void refreshLocal(final int tag) {
        Task<List<DTO>> progressWork = Task.create(Exec.inBackground(), () -> {
            Result<DataSource, DSErr> dataSource = mServiceProjects.getWorkspace().getIndex();
            if (dataSource.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, dataSource.getErr()));
            }

            DSQuery.Query query = DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare()
                    .where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal)
                    .finish(), DSQuery.SortingBuilder.none());
            Result<List<DTO>, DSErr> list = DS.list(dataSource.get(), query);
            if (list.hasErr()) {
                Log.d(ProjectsDataSet.class,String.format("failed local update"),list.getErr().asException());
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, list.getErr()));
            }
            Log.d(ProjectsDataSet.class,String.format("%d local projects",list.get().size()));

            DSQuery.Query listQuery = DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare()
                .where(DTProjectHealthStatus.class).is(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED).finish(), DSQuery.SortingBuilder.none());
            Result<List<DTO>, DSErr> listDamaged = DS.list(dataSource.get(), listQuery);
            if(listDamaged.isOk()){
                list.get().addAll(listDamaged.get());
            }
            return Result.ok(list.get());
        });
        progressWork.assertOk();

        progressWork.whenDone(Exec.inMain(), (Result<List<DTO>, AsyncErr> r) -> {
            if (r.isOk()) {
                setLocal(tag, r.get());
            } else {
                checkStop(tag);
            }
            return Result.none();
        });
    }

    /**
     * Tracks the two tags of one refresh. Completing the same tag twice has no further effect,
     * while completing a tag from another refresh panics.
     */
    private static class PendingRefresh {
        private final int t0;
        private final int t1;
        private boolean doneT0;
        private boolean doneT1;

        PendingRefresh(int t0, int t1) {
            this.t0 = t0;
            this.t1 = t1;
        }

        void complete(int t) {
            if (t == t0) {
                doneT0 = true;
            } else if (t == t1) {
                doneT1 = true;
            } else {
                throw new Panic();
            }
        }

        boolean isComplete() {
            return doneT0 && doneT1;
        }

        boolean contains(int t) {
            return t0 == t || t1 == t;
        }
    }

    public enum RemoteState {
        UNKOWN, LOGGED_IN, NOT_LOGGED_IN, NO_INTERNET
    }

    /**
     * Each refresh sends one onUpdateStart, then onUpdatedLocal or onUpdatedRemote for each half
     * that delivers data, in whichever order they finish. It ends with one onUpdateStop after both
     * halves are done. Overlapping refreshes therefore produce nested start and stop pairs.
     */
    public interface ProjectDataSetSourceListener {
        void onUpdateStart();

        void onUpdateStop();

        void onUpdatedLocal(List<DTO> localpProjects);

        void onUpdatedRemote(List<DTO> remoteProjects, RemoteState state);
    }
}
