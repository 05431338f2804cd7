/*
 * Queued job that copies a local project in the workspace and, when a target name is given, puts
 * that name before the copy's stored project name inside one transaction. It then updates the
 * workspace index for the copy's id. The target name goes into the job's JSON, so a job restored
 * after a restart names its copy the same way.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Copies a local project; a given target name is put before the copy's name ("Copy of Summer").
 */
public class ProjectJobClone extends ProjectJob
{
    /**
     * Empty when the copy keeps the name the workspace copy gave it.
     */
    private final Optional<String> mTargetName;

    ProjectJobClone(ServiceProjects projectService, String projectId, Optional<String> targetName)
    {
        super(projectService, projectId);
        mTargetName = targetName;
    }

    private ProjectJobClone(ServiceProjects projectService, String id, String projectId, Optional<String> targetName)
    {
        super(projectService, id, projectId);
        mTargetName = targetName;
    }

    static Optional<ProjectJobClone> parse(ServiceProjects ps, JSONObject obj)
    {
        if (obj.optString("type", "").equals(QueueJobKind.CLONE.name())) {
            String name = obj.optString("name", null);
            // A job stored without a target name has no "name" key, so optString yields null,
            // which maps to none. "id" and "localId" are required and getString throws when either
            // is missing.
            return Optional.some(new ProjectJobClone(ps, obj.getString("id"), obj.getString("localId"), name != null ? Optional.some(name) : Optional.none()));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException
    {
        waitOrCancel();

        Result<? extends CWProject<?>, DSErr> copy = getWorkspace().createCopy(getProjectId());
        if (copy.hasErr()) {
            throw new ProcessingException("failed to copy the project", copy.getErr().asException());
        }
        String copyId = copy.get().getId();
        // Only the copy's id is used from here on; the opened copy is destroyed before its data
        // source is loaded again by that id.
        copy.get().destroy();

        if (mTargetName.isPresent()) {
            Result<DataSource, DSErr> ds = getWorkspace().loadProjectDataSource(copyId);
            if (ds.hasErr()) {
                throw new ProcessingException("failed to load the copy's datasource", ds.getErr().asException());
            }
            // Example: target "Copy of" and stored name "Summer" give "Copy of Summer". With no
            // stored name the default "" gives "Copy of ", and trim drops the trailing space.
            Result<?, DSErr> res = DS.executeTransaction(ds.get(), DataSource.IsolationLevel.Default, ds1 -> Scrapers.writeProjectName(ds1, (mTargetName.get() + " " + Scrapers.readProjectName(ds1).getOrDefault("")).trim()));
            if (res.hasErr()) {
                throw new ProcessingException("failed to name the copy", res.getErr().asException());
            }
        }
        // A failed index update is only logged, so the job still succeeds even if the index does
        // not list the copy yet.
        getWorkspace().updateIndex(copyId).logErr();
    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.CLONE;
    }

    @Override
    JSONObject toJson()
    {
        // Writes the same keys parse reads: "type", "localId", "name" only when present, and "id".
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("localId", getProjectId());
        if (mTargetName.isPresent()) {
            obj.put("name", mTargetName.get());
        }
        obj.put("id", getJobId());
        return obj;
    }
}
