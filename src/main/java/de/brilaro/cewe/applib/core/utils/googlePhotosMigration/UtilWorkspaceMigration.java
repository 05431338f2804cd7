/*
 * Scans every project in a workspace's index for content that GooglePhotosMigration reports as
 * needing migration for the given app ids. Projects are skipped if they are already flagged with
 * DTPicasaUrisMigrated, if their type has no migratable model kind, or if they fail to load. With
 * stopOnFirst the scan returns true at the first hit and writes nothing. Otherwise it scans all
 * projects, flags each one that needs no migration so later scans skip it, and returns whether any
 * project needs migration.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.List;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UtilWorkspaceMigration {


    public static boolean scanForProjectsWithPicasaIds(CWWorkspace workspace, boolean stopOnFirst, List<Id> appIds) throws Exception {
        boolean result = false;

        try {
            DataSource index = workspace.getIndex().get();
            // An empty id under the index's own id lists the entries stored in the index, and each
            // entry is handled as one project.
            List<DTO> projects = DS.list(index, Id.createEmpty(index.getId())).get();
            for (DTO project : projects) {
                try {
                    // Check if already migrated
                    if(project.get(DTPicasaUrisMigrated.class, 0L) > 0) {
                        continue;
                    }

                    String type = project.get(DTProjectType.class).get();

                    Class modelKind = workspace.getProjectModelKinds().get(type);

                    // Check if extension registered for project type
                    if(modelKind == null || !GooglePhotosMigration.canMigrateProjectType(modelKind)) {
                        continue;
                    }

                    CWProject proj = null;
                    try {
                        Id id = project.get(DTId.class).get();
                        // The workspace loads projects by the last segment of the stored id, not
                        // by the full id.
                        proj = workspace.load(id.getLastSegment()).get();
                    } catch (Throwable cwProjectException) {
                        // fails nothing to do here
                        continue;
                    }

                    if (GooglePhotosMigration.projectNeedsMigration(proj, appIds)) {
                        if (stopOnFirst) {
                            return true;
                        }
                        result = true;
                    } else {
                        // Only the full scan writes the flag, so a stopOnFirst check leaves the
                        // workspace unchanged.
                        if (!stopOnFirst) {
                            proj.getData().execute(DataSource.IsolationLevel.Default, (txn) -> {
                                return DTPicasaUrisMigrated.write(txn, new DTPicasaUrisMigrated());
                            });
                        }
                    }
                } catch (Throwable t) {
                    Interrupt.rethrow(t);
                }
            }
        } catch (Throwable ie) {
            // Any failure reaches callers wrapped in a plain Exception, including one passed on by
            // Interrupt.rethrow.
            throw new Exception(ie);
        }

        return result;
    }
}
