/*
 * Stores one dependency record per project as a JSON file in a "calendar-dependencies" folder
 * under the app's files directory, and builds new records for a design by loading its design
 * collection and fetching its fonts. The save and load methods are synchronized on the class, so a
 * write and a read never interleave. Each deletes the file and rethrows when writing or reading
 * fails. Save takes a CCWDependencies wrapped in a DTDependencies, and load unwraps the same DTO
 * with getValue.
 */
package de.brilaro.cewe.applib.calendar.dependencies;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.calendar.DesignCollectionUtils;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.DTDependencies.CCWDependencies;
import de.brilaro.cewe.wdyppm.v1.DTDependencies.CWDependencies;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CalDeps {

    private static File getDepsDir(Context ctx) {
        File ret = new File(ctx.getFilesDir(), "calendar-dependencies");
        // Runs on every lookup, and its result is ignored, so the folder exists before any stream
        // opens; if creation fails, opening the stream throws instead.
        ret.mkdirs();
        return ret;
    }

    private static File getDepsFile(Context ctx, String projectId) {
        // The project id is the file name as is, so saving the same id again overwrites the
        // earlier record.
        return new File(getDepsDir(ctx), projectId);
    }

    public static synchronized void saveCalDependencies(Context ctx, String projectId, CCWDependencies deps) throws Exception {
        File depsFile = getDepsFile(ctx, projectId);
        JSONObject serialized = new JSONObject();

        // Serializing into memory before the file is opened means a serialization failure leaves
        // an existing file untouched.
        DTDependencies.serializer().write(new DTDependencies(deps), serialized);

        // a partially written file is removed
        try (FileOutputStream fos = new FileOutputStream(depsFile)) {
            serialized.write(fos);
        } catch (Exception e) {
            depsFile.delete();
            throw e;
        }
    }

    public static synchronized CWDependencies loadCalDependencies(Context ctx, String projectId) throws Exception {
        File depsFile = getDepsFile(ctx, projectId);
        // A project that was never saved yields null, not an exception, so callers must handle
        // null.
        if (!depsFile.exists())
            return null;
        // an unreadable file is removed
        try {
            JSONObject deserialized;
            try (FileInputStream fis = new FileInputStream(depsFile)) {
                deserialized = JSONObject.read(fis);
            }
            DTDependencies dto = (DTDependencies) DTDependencies.serializer().read(deserialized);
            return dto.getValue();
        } catch (Exception e) {
            depsFile.delete();
            throw e;
        }

    }

    /**
     * Starts with the design id registered, then adds only the fonts whose ensureFont result is
     * ok; a font that fails is left out without failing the call.
     */
    public static CCWDependencies downloadAndMakeDependencies(Context ctx, String designElementId) throws InterruptedException {
        CCWDependencies deps = new CCWDependencies();
        deps.addDesigns(designElementId);

        try {

            CWResources resources = AbsApplicationCewe.getCeweResources(ctx);
            // A non-numeric id makes parseInt throw; this and a failed collection load are caught
            // below.
            DesignCollection collection = DesignCollectionUtils.loadOrBuildDesignCollection(resources, Integer.parseInt(designElementId)).getOrThrow(err -> new RuntimeException("failed to load collection", err.asException()));


            List<Forked.Job> tasks = new ArrayList<>(4);
            /*
             * For this one, we need to download the fonts
             */
            for (String nfnt : collection.getPotentiallyUsedFonts()) {
                tasks.add(() -> {
                    if (resources.getDlcManager().ensureFont(nfnt).await().isOk()) {
                        // The font jobs run through Forked with a limit of 2, so they can add to
                        // deps from more than one thread; the lock keeps those adds from
                        // overlapping.
                        synchronized (deps) {
                            deps.addFonts(nfnt);
                        }
                    }
                });
            }

            Forked.forked(tasks, 2);
        } catch (Throwable t) {
            // Interrupt.rethrow sees the throwable first; whatever it does not throw is wrapped in
            // a RuntimeException.
            Interrupt.rethrow(t);
            throw new RuntimeException(t);
        }


        return deps;
    }

}
