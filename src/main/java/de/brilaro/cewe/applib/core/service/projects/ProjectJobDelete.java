/*
 * Queued job that deletes a project by id. process first asks the workspace whether the id names a
 * local project. If it does not, the cloud project of the stored remote id, or of the id itself,
 * is deleted. For a local project, the cloud id is looked up in the index unless only the device
 * copy is to go. Then the local project is removed, the index is updated, and the cloud copy is
 * deleted after a cancel check. The remote id found is kept in the job's JSON, so a retry after
 * the local removal still reaches the cloud copy.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.core.json.JSONObject;

import java.util.List;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Deletes a project. A local project is removed from the workspace and, unless only the copy on
 * the device is to go, its cloud copy as well; an id no local project has is taken for a cloud
 * project, which is deleted in the cloud (a retried job uses the cloud id it found before it
 * removed the local project).
 */
public class ProjectJobDelete extends ProjectJob
{
    /**
     * True when only the device copy is removed and any cloud copy stays.
     */
    private final boolean mOnDevice;
    /**
     * Not final: process sets it before the local removal. It stays null when onDevice is set or
     * the index holds no cloud id.
     */
    private String mRemoteId;

    ProjectJobDelete(ServiceProjects projectService, String projectId, boolean onDevice)
    {
        super(projectService, projectId);
        mOnDevice = onDevice;
    }

    private ProjectJobDelete(ServiceProjects projectService, String id, String projectId, boolean onDevice, String remoteId)
    {
        super(projectService, id, projectId);
        mOnDevice = onDevice;
        mRemoteId = remoteId;
    }

    static Optional<ProjectJobDelete> parse(ServiceProjects ps, JSONObject obj)
    {
        if (obj.optString("type", "").equals(QueueJobKind.DELETE.name())) {
            return Optional.some(new ProjectJobDelete(ps, obj.getString("id"), obj.getString("localId"), obj.optBoolean("onDevice", false), obj.optString("remoteId", null)));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException
    {
        waitOrCancel();

        Result<Boolean, DSErr> has = getWorkspace().has(getProjectId());
        if (has.hasErr()) {
            throw new ProcessingException("cannot look up the project", has.getErr().asException());
        }
        if (!has.get()) {
            // This branch serves a retry whose local project is already gone, using the remote id
            // found earlier, and also an id given for a cloud-only project.
            deleteRemote(mRemoteId != null ? mRemoteId : getProjectId());
            return;
        }

        // The cloud id is read from the index before the project is removed and its index entry is
        // updated.
        mRemoteId = mOnDevice ? null : findRemoteId(getProjectId());
        Result<?, DSErr> res = getWorkspace().remove(getProjectId());
        if (res.hasErr()) {
            throw new ProcessingException("failed to remove the project", res.getErr().asException());
        }
        // A failed index update is only logged and does not stop the cloud deletion.
        getWorkspace().updateIndex(getProjectId()).logErr();
        if (mRemoteId != null) {
            // Canceling here leaves the local project removed and the cloud copy in place.
            // mRemoteId is already set, so the stored job still knows which cloud project to
            // delete.
            waitOrCancel();
            deleteRemote(mRemoteId);
        }
    }

    /**
     * The cloud id the index holds for the local project, null for a project never online.
     */
    private String findRemoteId(String localId) throws ProcessingException
    {
        Result<DataSource, DSErr> index = getWorkspace().getIndex();
        if (index.hasErr()) {
            throw new ProcessingException("the index cannot be loaded", index.getErr().asException());
        }
        // Reads every index entry with no filter and scans them linearly, matching each entry id's
        // last segment against the local id.
        Result<List<DTO>, DSErr> list = DS.list(index.get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
        if (list.hasErr()) {
            throw new ProcessingException("the index cannot be read", list.getErr().asException());
        }
        for (DTO dto : list.get()) {
            if (localId.equals(dto.get(DTId.class).get().getLastSegment())) {
                // Null when the matching entry carries no remote project id.
                return dto.get(DTRemoteProjectId.class, null);
            }
        }
        return null;
    }

    private void deleteRemote(String remoteId) throws ProcessingException
    {
        CMPProject project = getCMP().getProject(remoteId).getOrThrow(e -> new ProcessingException("no cloud project " + remoteId, e.asException()));
        // forceLock takes the lock even when another holder has it, and deleteProject is then
        // given the locked project.
        CMPProject locked = getCMP().forceLock(project).getOrThrow(e -> new ProcessingException("cannot lock the cloud project " + remoteId, e.asException()));
        getCMP().deleteProject(locked).getOrThrow(e -> new ProcessingException("cannot delete the cloud project " + remoteId, e.asException()));
    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.DELETE;
    }

    @Override
    JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("localId", getProjectId());
        obj.put("onDevice", mOnDevice);
        // mRemoteId may be null here; parse reads "remoteId" back with a null default.
        obj.put("remoteId", mRemoteId);
        obj.put("id", getJobId());
        return obj;
    }
}
