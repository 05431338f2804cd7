package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Imports every project archive dropped into the workspace's import folder. Its news is broadcast
 * under {@link #DUMMY_PROJECT_ID}, as it concerns no single project.
 */
public class ProjectJobImportAll extends ProjectJob
{
    public static final String DUMMY_PROJECT_ID = "importAll";

    ProjectJobImportAll(ServiceProjects projectService)
    {
        super(projectService, DUMMY_PROJECT_ID);
    }

    private ProjectJobImportAll(ServiceProjects projectService, String id)
    {
        super(projectService, id, DUMMY_PROJECT_ID);
    }

    static Optional<ProjectJobImportAll> parse(ServiceProjects ps, JSONObject obj)
    {
        if (obj.optString("type", "").equals(QueueJobKind.IMPORT_ALL.name())) {
            return Optional.some(new ProjectJobImportAll(ps, obj.getString("id")));
        }
        return Optional.none();
    }

    /**
     * An archive is deleted once a project came from it, so it is imported only once.
     */
    @Override
    public void process() throws ProcessingException
    {
        List<File> archives = getWorkspace().getImportableArchives();
        for (int i = 0; i < archives.size(); i++) {
            waitOrCancel();
            File archive = archives.get(i);
            List<String> ids = getWorkspace().importArchive(archive);
            // as the clone job, the index lists the new projects
            for (String id : ids) {
                getWorkspace().updateIndex(id).logErr();
            }
            if (ids.isEmpty()) {
                LoggerFactory.getLogger(ProjectJobImportAll.class).warn("nothing imported from {}", archive);
            } else if (!archive.delete()) {
                LoggerFactory.getLogger(ProjectJobImportAll.class).warn("cannot delete the imported {}", archive);
            }
            getProgressContext().publishProgress((i + 1f) / archives.size());
        }
    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.IMPORT_ALL;
    }

    @Override
    JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("id", getJobId());
        return obj;
    }
}
