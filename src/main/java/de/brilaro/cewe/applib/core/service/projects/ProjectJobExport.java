/*
 * Queued job that writes a local project to a destination file. With snapshots it calls
 * exportProject and passes the job's progress context, so progress and cancellation reach the
 * running export. Without snapshots, exportRCWX writes only the current state. The destination and
 * the flag are kept in the job's JSON.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.Collections;

import std.Optional;
import std.Result;
import std.datasource.DSErr;

/**
 * Exports a local project into a file: the whole project with its snapshots, or only its current
 * state (meta data, previews and documents).
 */
public class ProjectJobExport extends ProjectJob
{
    private final File mDestination;
    /**
     * Chooses which of the two workspace export calls process makes.
     */
    private final boolean mIncludeSnapshots;

    ProjectJobExport(ServiceProjects projectService, String projectId, File destination, boolean includeSnapshots)
    {
        super(projectService, projectId);
        mDestination = destination;
        mIncludeSnapshots = includeSnapshots;
    }

    private ProjectJobExport(ServiceProjects projectService, String id, String projectId, File destination, boolean includeSnapshots)
    {
        super(projectService, id, projectId);
        mDestination = destination;
        mIncludeSnapshots = includeSnapshots;
    }

    static Optional<ProjectJobExport> parse(ServiceProjects ps, JSONObject obj)
    {
        if (obj.optString("type", "").equals(QueueJobKind.EXPORT.name())) {
            // "snapshots" defaults to false, so a stored job without that key exports the current
            // state only.
            return Optional.some(new ProjectJobExport(ps, obj.getString("id"), obj.getString("localId"), new File(obj.getString("destination")), obj.optBoolean("snapshots", false)));
        }
        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException
    {
        // Cancellation is checked here before either export starts. After that, only the snapshot
        // export gets the progress context, whose isInterrupted becomes true once the job is
        // canceled.
        waitOrCancel();

        Result<?, DSErr> res = mIncludeSnapshots
                ? getWorkspace().exportProject(getProjectId(), mDestination, getProgressContext(), Collections.emptyList())
                : getWorkspace().exportRCWX(getProjectId(), mDestination);
        if (res.hasErr()) {
            throw new ProcessingException("failed to export the project", res.getErr().asException());
        }
    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.EXPORT;
    }

    @Override
    JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("localId", getProjectId());
        // The absolute path is stored, so a restored job writes to the same file.
        obj.put("destination", mDestination.getAbsolutePath());
        obj.put("snapshots", mIncludeSnapshots);
        obj.put("id", getJobId());
        return obj;
    }
}
