/*
 * Renames a local project as a queued job. A job is built either from a local project id and a new
 * name, or rebuilt from JSON by parse. process loads the project's data source and writes the new
 * name inside a transaction. toJson writes the keys that parse reads back.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;

public class ProjectJobRename extends ProjectJob
{
    private final String mNewName;

    ProjectJobRename(ServiceProjects projectService, String localProjectId, String newName)
    {
        super(projectService, localProjectId);
        mNewName = newName;
    }

    private ProjectJobRename(ServiceProjects projectService, String id, String projectId, String newName)
    {
        super(projectService, id, projectId);
        mNewName = newName;
    }

    /**
     * Returns none unless "type" equals RENAME's name; a missing "type" defaults to the empty
     * string and so also yields none. A match reads "id", "localId" and "name", the same keys
     * toJson writes.
     */
    static Optional<ProjectJobRename> parse(ServiceProjects ps, JSONObject obj)
    {
        if (obj.optString("type", "").equals(QueueJobKind.RENAME.name())) {
            return Optional.some(new ProjectJobRename(ps, obj.getString("id"), obj.getString("localId"), obj.getString("name")));
        }

        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException
    {
        waitOrCancel();

        Result<DataSource, DSErr> ds = getWorkspace().loadProjectDataSource(getProjectId());
        if (ds.hasErr()) {
            throw new ProcessingException("failed to load project's datasource", ds.getErr().asException());
        }

        // The name is written inside a transaction at the default isolation level; an error from
        // writeProjectName comes back in res and is rethrown as a ProcessingException.
        Result<?, DSErr> res = DS.executeTransaction(ds.get(), DataSource.IsolationLevel.Default, ds1 -> {
            return Scrapers.writeProjectName(ds1, mNewName);
        });
        if (res.hasErr()) {
            throw new ProcessingException("failed to update project's name", res.getErr().asException());
        }

    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.RENAME;
    }

    @Override
    JSONObject toJson()
    {
        // The key names here must stay in step with parse, or a queued rename cannot be rebuilt.
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("localId", getProjectId());
        obj.put("name", mNewName);
        obj.put("id", getJobId());

        return obj;
    }
}
