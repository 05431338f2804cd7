/*
 * Reverts a local project to a stored snapshot as a queued job. The snapshot is given directly or
 * rebuilt from JSON by parse. process loads the project's data source and runs a reverse commit to
 * that snapshot inside a transaction. It then forces the project's cache entry to be revalidated.
 * toJson writes the job's fields for parse to read back.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;
import std.datasource.implementations.DataSourceCache;

public class ProjectJobRestore extends ProjectJob
{
    private final Snapshot mSnapshot;

    ProjectJobRestore(ServiceProjects projectService, String localProjectId, Snapshot snapshot)
    {
        super(projectService, localProjectId);
        mSnapshot = snapshot;
    }

    private ProjectJobRestore(ServiceProjects projectService, String id, String projectId, Snapshot snapshot)
    {
        super(projectService, id, projectId);
        mSnapshot = snapshot;
    }

    static Optional<ProjectJobRestore> parse(ServiceProjects ps, JSONObject obj)
    {
        // parse never reads the "snapshotKind" key that toJson writes; every parsed snapshot is
        // created as a Tag. A missing snapshot key here makes the getString or getLong call fail
        // rather than return none.
        if (obj.optString("type", "").equals(QueueJobKind.RESTORE.name())) {
            //TODO macht das so sinn? Ist das parsing komplett?
            Snapshot snapshot = Snapshot.create(obj.getString("snapshotId"), obj.getString("snapshotName"), obj.getString("snapshotMSG"), obj.getLong("snapshotTS"), Snapshot.SnapshotKind.Tag);
            return Optional.some(new ProjectJobRestore(ps, obj.getString("id"), obj.getString("localId"), snapshot));
        }

        return Optional.none();
    }

    @Override
    public void process() throws ProcessingException
    {
        waitOrCancel();

        Result<DataSource, DSErr> ds = getWorkspace().loadProjectDataSource(getProjectId());
        if (ds.hasErr()) {
            throw new ProcessingException(ds.getErr().asException());
        }

        // getAbstraction yields a Result, and ifOk runs reverseCommit only when the data source
        // offers DSTransactionReverseCommit; otherwise that error becomes res and is rethrown.
        Result<?, DSErr> res = DS.executeTransaction(ds.get(), DataSource.IsolationLevel.Default, ds1 -> {
            return ds1.getAbstraction(DSTransactionReverseCommit.class).ifOk(dsTransactionReverseCommit -> dsTransactionReverseCommit.reverseCommit(mSnapshot));
        });
        if (res.hasErr()) {
            throw new ProcessingException("failed to restore snapshot", res.getErr().asException());
        }

        // Runs only after the transaction has succeeded. The cache key is "data" plus the project
        // id, so project "p1" gives "datap1".
        Result<None, DSErr> cur = DataSourceCache.forceRevalidate(VFS.getCache(), "data" + getProjectId());
        cur.logErr();
        // A failed revalidation is only logged, so process still returns normally and the restore
        // counts as done.
        if (cur.hasErr()) {
            Log.e(ProjectJobRestore.class, "Error while updating cache");
        }
    }

    @Override
    public QueueJobKind getKind()
    {
        return QueueJobKind.RESTORE;
    }

    @Override
    JSONObject toJson()
    {
        // parse reads "localId", "snapshotId", "snapshotName", "snapshotMSG", "snapshotTS" and
        // "id" back from this object.
        JSONObject obj = new JSONObject();
        obj.put("type", getKind().name());
        obj.put("localId", getProjectId());
        obj.put("snapshotKind", mSnapshot.getKind());
        obj.put("snapshotId", mSnapshot.getId());
        obj.put("snapshotMSG", mSnapshot.getMessage());
        obj.put("snapshotName", mSnapshot.getName());
        obj.put("snapshotTS", mSnapshot.getTimestamp());
        obj.put("id", getJobId());

        return obj;
    }
}
