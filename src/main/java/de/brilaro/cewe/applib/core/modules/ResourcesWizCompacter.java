/*
 * Decides when the resources WIZ store should be compacted and runs the compaction through the
 * store's truncpack call. The DataSource check is a plain call counter, while the deprecated
 * overloads ask the store for its fragmentation report. Both compaction paths end by providing a
 * ResourcesWizCompactingDone object through Services on the UI controller, so interested parties
 * learn the work finished. An IOException from the store becomes a Panic instead, and in that case
 * no completion is signalled.
 */
package de.brilaro.cewe.applib.core.modules;

import android.os.Build;

import com.brilaro.wiz.Fragmentation;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.module.CWMResources;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.services.Services;

public final class ResourcesWizCompacter {
    /**
     * Always returns false on API 21 and higher. Below that, every tenth call returns true, counted in the
     * "checkCounter" entry of the given data source.
     */
    public static boolean isCompactingNeeded(DataSource ds) {
        // On API 21 and higher the counter entry is neither read nor written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Path p = Path.create("checkCounter");
                Result<String, DSErr> counterRes = DS.readUTF8(ds, p);

                if (counterRes.isOk()) {
                    try {
                        // Worked sequence: a missing or unparsable entry is reset to "0" and the
                        // call returns false. Later calls read 0 through 9, write the value plus
                        // one and return false. The call that reads 10 writes "0" and returns
                        // true, so after a reset eleven calls yield one true.
                        int counter = Integer.parseInt(counterRes.get());
                        if (counter >= 10) {
                            // Write errors go to logErr and do not change the value returned.
                            DS.writeUTF8(ds, p, "0").logErr();
                            return true;
                        }

                        DS.writeUTF8(ds, p, Integer.toString(counter + 1)).logErr();
                        return false;

                    } catch (NumberFormatException numberEx) {
                        DS.writeUTF8(ds, p, "0").logErr();
                        return false;
                    }

                } else {
                    DS.writeUTF8(ds, p, "0").logErr();
                    return false;
                }
            } catch (Exception ex) {
                // Any exception here counts as not needed, unlike the deprecated UIController
                // overload, which answers true on failure.
                LoggerFactory.getLogger(ResourcesWizCompacter.class)
                        .error("Could not determine, if defragmentation is recommended!", ex);
                return false;
            }

        }

        return false;
    }

    /**
     * @see ResourcesWizCompacter#compactNow(UIController, Progress)
     */
    @Deprecated
    public static void compactIfNeeded(UIController uiController, Progress<Float> progress) {
        try {
            CWMResources res = uiController.getCEWE().getModule(CWMResources.class);
            WIZDataSource resources = res.getFactory().getResources();

            // Only reading the fragmentation report is timed; the truncpack call below runs
            // outside the measurement.
            long ctx =  PerfCtr.startMeasure();
            Fragmentation fragmentation = resources.getWiz().getFragmentation();
            LoggerFactory.getLogger(ResourcesWizCompacter.class).debug(fragmentation.toString());
            PerfCtr.stopMeasure("compactIfNeeded", ctx);
            if (fragmentation.isDefragmentationRecommended()) {
                resources.getWiz().truncpack(progress);
            }
        } catch (IOException e) {
            throw new Panic(e);
        }
        signalCompletion(uiController);
    }

    public static void compactNow(UIController uiController, Progress<Float> progress) {
        try {
            CWMResources res = uiController.getCEWE().getModule(CWMResources.class);
            WIZDataSource resources = res.getFactory().getResources();
            long ctx =  PerfCtr.startMeasure();
            // Compacts unconditionally, without consulting the fragmentation report.
            resources.getWiz().truncpack(progress);
            PerfCtr.stopMeasure("compactIfNeeded", ctx);
        } catch (IOException e) {
            throw new Panic(e);
        }
        signalCompletion(uiController);
    }


    public static void signalCompletion(UIController uiController) {
        // A fresh marker object is provided each time; it carries no data, only the fact that
        // compaction has finished.
        Services.provide(uiController, new ResourcesWizCompactingDone()).start();
    }

    /**
     * Provided after the compaction is done.
     */
    public static final class ResourcesWizCompactingDone {

    }

    @Deprecated
    public static boolean isCompactingNeeded(UIController controller) {
        try {
            CWMResources res = controller.getCEWE().getModule(CWMResources.class);
            WIZDataSource resources = res.getFactory().getResources();
            // getFragmentation is called twice: once for the pack list in this log line and once,
            // timed, for the decision below.
            LoggerFactory.getLogger(ResourcesWizCompacter.class).debug("Pack files: " + resources.getWiz().getFragmentation().getPacks());
            long ctx = PerfCtr.startMeasure();
            Fragmentation fragmentation = resources.getWiz().getFragmentation();
            LoggerFactory.getLogger(ResourcesWizCompacter.class).debug(fragmentation.toString());
            PerfCtr.stopMeasure("isCompactingNeeded", ctx);
            return fragmentation.isDefragmentationRecommended();
        } catch (Exception ex) {
            LoggerFactory.getLogger(ResourcesWizCompacter.class).error("Could not determine, if defragmentation is recommended!", ex);
            // Failure answers true, so a caller acting on this result compacts when the state
            // cannot be read.
            return true;
        }
    }
}
