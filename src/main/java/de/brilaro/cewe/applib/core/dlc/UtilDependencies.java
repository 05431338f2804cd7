/*
 * Ensures the fonts, cliparts, designs and design styles that a project depends on are downloaded,
 * and can wipe those downloaded collections. downloadDependencies turns each dependency id into a
 * task, waits for all of them and maps the first error to an exception.
 * downloadProjectIndexDepdendencies reads a project's dependency list from the workspace index.
 * When the list is absent, it loads the project, gathers the dependencies, stores them in the
 * project data and then downloads them.
 */
package de.brilaro.cewe.applib.core.dlc;

import android.content.Context;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.ICWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;

import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class UtilDependencies {

    /**
     * Blocks the calling thread until every task has finished.
     */
    public static void downloadDependencies(Context context, DTDependencies.CWDependencies cwDependencies) throws InterruptedException, Err.ErrException {
        DLCManager dlcManager = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMResources.class)
                .getFactory().getDlcManager();

        ArrayList<Task> downloads = new ArrayList<>();

        for (String fontId : cwDependencies.getFonts()) {
            Task task = dlcManager.ensureFont(fontId);
            downloads.add(task);
        }

        for (String cliparIcdId : cwDependencies.getClipart()) {
            Task task = dlcManager.getClipart(cliparIcdId);
            downloads.add(task);
        }

        for (String designId : cwDependencies.getDesigns()) {
            Task task = dlcManager.getDesign(designId);
            downloads.add(task);
        }

        for (String designStyleId : cwDependencies.getDesignStyles()) {

            // A design style needs two steps, fetching the style and then its own dependencies, so
            // both run in one background task. Any throwable becomes a Failed result instead of
            // escaping.
            Task task = Task.create(Exec.inBackground(), () -> {
                try {
                    DesignStyleV2 style = dlcManager.getDesignStyle(designStyleId);
                    UtilDownload.downloadStyleDependencies(AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMResources.class)
                            .getFactory().getDlcManager(), style, 4);
                    return Result.none();
                } catch (Throwable t) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t));
                }
            });

            downloads.add(task);
        }

        // An already-finished empty task guarantees that withAll gets at least one task, even when
        // all four id lists are empty.
        downloads.add(Task.create(Result.none()));

        // Results are scanned in list order (fonts, cliparts, designs, styles), and the first
        // error found is wrapped as a failed error. Later errors are dropped.
        Result<?, ?> res = Task.withAll(Exec.inBackground(), results -> {
                    for (Result res2 : results) {
                        if (res2.hasErr()) {
                            return AsyncErr.failed((Err) res2.getErr());
                        }
                    }

                    return Result.none();
                },
                downloads.toArray(new Task[downloads.size()]))
                .await();


        if (res.hasErr()) {
            // Interrupted and Ignored outcomes both end as InterruptedException, after every task
            // has been told to interrupt. Any other error type is rethrown through the error's own
            // exception form.
            if (((AsyncErr) res.getErr()).getType() == AsyncErr.AsyncErrType.Interrupted || ((AsyncErr) res.getErr()).getType() == AsyncErr.AsyncErrType.Ignored) {
                //interrupt all who are still not interrupted
                for (Task task : downloads) {
                    task.interrupt();
                }

                throw new InterruptedException();
            }

            throw ((AsyncErr) res.getErr()).asException();
        }

    }

    public static void downloadProjectIndexDepdendencies(UIController controller, String projectId) throws Exception {
        Result<DataSource, DSErr> resSource = controller.getWorkspace().getIndex();
        resSource.assertOk();

        DataSource source = resSource.get();

        Result<DTO, DSErr> resDTO = DS.get(source, Id.create(source.getId(), projectId));
        resDTO.assertOk();


        // Null is the default, so a missing dependency entry in the index selects the rebuild
        // branch below.
        DTDependencies.CWDependencies cwDependencies = resDTO.get().get(DTDependencies.class, null);

        if (cwDependencies == null) {
            try {
                ICWMWorkspace iceweWorkspace = controller.getCEWE().getModule(ICWMWorkspace.class);

                CWProject project = (CWProject) iceweWorkspace.getWorkspace().load(projectId).get();
                DTDependencies.CCWDependencies depns = new DTDependencies.CCWDependencies();
                // Only ProjectDocument models add dependencies. For any other model, an empty set
                // is written and the download has nothing to do.
                if (project.getModel().asNullable() instanceof ProjectDocument) {
                    ((ProjectDocument) project.getModel().get()).gatherDependencies(depns);
                }


                // The dependencies are stored before downloading, so a later call finds them in
                // the index even if this download fails.
                project.getData().execute(DataSource.IsolationLevel.Default, tx -> {
                    CWProjectIndex.writeProjectDependencies(tx, new DTDependencies(depns));

                    return Result.none();
                });

                downloadDependencies(controller.getContext(), depns);
            } catch (Throwable t) {
                // Every failure in the rebuild branch, including an interrupt, reaches the caller
                // wrapped in a plain Exception. The cached branch below lets download exceptions
                // through unwrapped.
                throw new Exception(t);
            }

        } else {
            downloadDependencies(controller.getContext(), cwDependencies);
        }


    }



    public static void clearDownloadableResources(Context context) throws InterruptedException {
        WIZDataSource rds = AbsApplicationCewe.getCeweResources(context).getResources();
        // Deletes all five downloadable collections under the "cw" source in the resource data
        // source, one delete call per collection.
        DS.delete(rds, Id.create("cw", "layoutCollections"));
        DS.delete(rds, Id.create("cw", "styleV2"));
        DS.delete(rds, Id.create("cw", "cliparts"));
        DS.delete(rds, Id.create("cw", "designs"));
        DS.delete(rds, Id.create("cw", "fonts"));


    }
}
