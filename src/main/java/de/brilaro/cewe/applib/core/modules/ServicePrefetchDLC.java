/*
 * Loads built-in fonts and then, on a separate thread group, registers and downloads the DLC
 * content the app uses by default. prefetch first registers the hardcoded font list and loads each
 * font family into both Skia and Android graphics, finishing that step on the calling thread. The
 * background part then runs in order. First come jobs that register each design style's needs, the
 * fonts and the backgrounds with the DLCManager, together with the blocking extra jobs. Then comes
 * the PrefetchingDone signal, then the download of every style's dependencies, and last the
 * non-blocking extra jobs. Static lists hold the extra jobs and the default design names shared by
 * all calls.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.services.Services;

public class ServicePrefetchDLC {
    public static final String ID = "de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC";
    /**
     * Bound passed to every Forked.forked and downloadStyleDependencies call in this class.
     */
    public static final int MAX_SIMULTANEOUS_DOWNLOADS = 4;

    public static final class PrefetchingDone {
    }

    /**
     * Both extra-job lists are static and are not cleared here, so a job added once is run again
     * by each later prefetch call. Each list is locked on itself.
     */
    private final static ArrayList<DLCJob> extraJobs = new ArrayList<>();
    private final static ArrayList<DLCJob> extraBlockingJobs = new ArrayList<>();

    /**
     * Adds further jobs to run asynchronously/concurrently. Can be used, if someone wants to use
     * a dlc while the prefetching is running.
     */
    public static void addExtraJob(DLCJob job) {
        addExtraJob(false, job);
    }

    /**
     * See {@link #addExtraJob(DLCJob)} , but this one allows to also manage blocking jobs. The
     * prefetching is complete, when all blocking jobs have been executed and design styles have
     * been completed. Other jobs may have not started or not finished at this point.
     */
    public static void addExtraJob(boolean blocking, DLCJob job) {
        // A null job is ignored without notice.
        if (job != null) {
            if (blocking) {
                synchronized (extraBlockingJobs) {
                    extraBlockingJobs.add(job);
                }
            } else {
                synchronized (extraJobs) {
                    extraJobs.add(job);
                }
            }
        }
    }

    public static void prefetch(Context context, final CWResources circuteResources, final DLCManager dlManager) {
        // The three name lists come from string-array resources, so changing the prefetched set
        // means editing those arrays.
        String[] stylesName = context.getResources().getStringArray(R.array.photobook_styles);
        final String[] fontNames = context.getResources().getStringArray(R.array.fonts);
        final String[] backgroundNames = context.getResources().getStringArray(R.array.backgrounds);

        String[] fonts = context.getResources().getStringArray(R.array.hardcoded_resourcesbuilder_fonts);
        List fontJobs = new ArrayList<>(fonts.length);
        // Hardcoded fonts are registered as FONT defaults before their families are loaded into
        // both graphics back-ends.
        dlManager.addDefault(DLCManager.DLCType.FONT, Arrays.asList(fonts));
        final IGraphics[] graphics = new IGraphics[]{SkiaGraphics.getInstance(), AndroidGraphics.getInstance()};
        for (final String font : fonts) {
            fontJobs.add((Forked.Job) () -> {
                try {
                    CWFonts.addFontFamily(circuteResources, font, graphics);
                } catch (IOException e) {
                    // The IOException is rethrown unchecked from inside the job.
                    throw new RuntimeException(e);
                }
            });
        }
        try {
            // Runs on the caller's thread, so prefetch proceeds only after the font jobs are done.
            // An interrupt here becomes an InterruptedRuntimeException.
            Forked.forked(fontJobs, MAX_SIMULTANEOUS_DOWNLOADS);
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }

        // The remaining work runs in a new ThreadGroup named after this class, created as a child
        // of the caller's group.
        Forked.forkInto(new ThreadGroup(Thread.currentThread().getThreadGroup(), ServicePrefetchDLC.class.getName())
                , () -> {
                    try {
                        long startMeasure = PerfCtr.startMeasure();
                        try {
                            // Phase one puts all style, font, background and blocking extra jobs
                            // into one list so they share the concurrency bound.
                            List jobs = new ArrayList<>(32);
                            for (final String style : stylesName) {
                                jobs.add((Forked.Job) () -> {
                                    try {
                                        DesignStyleV2 designStyle = dlManager.getDesignStyle(style);
                                        List<String> requiredStyles = new ArrayList<String>();
                                        requiredStyles.add(style);
                                        // Jobs for different styles run concurrently and all add
                                        // to the manager's default lists, so each group of
                                        // addDefault calls holds the manager's lock.
                                        synchronized (dlManager) {
                                            dlManager.addDefault(DLCManager.DLCType.DESIGN, defaultDesigns);
                                            dlManager.addDefault(DLCManager.DLCType.DESIGN_STYLE, requiredStyles);
                                            // add "global" style resources
                                            dlManager.addDefault(DLCManager.DLCType.CLIPART,
                                                    Arrays.asList(designStyle.gatherRequiredPassepartouts()));
                                            dlManager.addDefault(DLCManager.DLCType.CLIPART,
                                                    Arrays.asList(designStyle.gatherRequiredCliparts()));

                                            dlManager.addDefault(DLCManager.DLCType.BACKGROUND,
                                                    Arrays.asList(designStyle.gatherRequiredBackgrounds()));
                                            dlManager.addDefault(DLCManager.DLCType.FONT,
                                                    Arrays.asList(designStyle.gatherRequiredFonts()));
                                        }


                                        // Layout collections are gathered for every orientation
                                        // value, and the lock is taken per orientation rather than
                                        // for the whole loop.
                                        for (OrientationEnum o : OrientationEnum.values()) {
                                            synchronized (dlManager) {
                                                dlManager.addDefault(DLCManager.DLCType.LAYOUT_COLLECTION, Arrays.asList(
                                                        designStyle.gatherRequiredLayoutCollections(o)));
                                            }
                                        }
                                    } catch (DLCManager.DLCManagerException e) {
                                        LoggerFactory.getLogger(ServicePrefetchDLC.class)
                                                .error("Could not prefetch designStyle: " + style, e);
                                    }
                                });
                            }

                            for (final String fontName : fontNames) {
                                jobs.add((Forked.Job) () -> {
                                    LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Trying to download font: " + fontName);
                                    // The job makes no wait call on the Task. It attaches a
                                    // callback that only logs a failure on a background executor
                                    // and returns Result.none(), then registers the font as a
                                    // default right away.
                                    Task t = dlManager.ensureFont(fontName);
                                    t.logErr();
                                    t.whenDone(Exec.inBackground(), (Function<Result, Result>) fileResult -> {
                                        if (fileResult.hasErr()) {
                                            LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Download for font failed: " + fontName);
                                        }
                                        return Result.none();
                                    });

                                    synchronized (dlManager) {
                                        dlManager.addDefault(DLCManager.DLCType.FONT, Arrays.asList(fontName));
                                    }
                                });
                            }
                            for (final String bg : backgroundNames) {
                                jobs.add((Forked.Job) () -> {
                                    LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Trying to download bg: " + bg);
                                    // Same pattern as the font jobs, using getBackground and the
                                    // BACKGROUND default list.
                                    Task t = dlManager.getBackground(bg);
                                    t.logErr();
                                    t.whenDone(Exec.inBackground(), (Function<Result, Result>) fileResult -> {
                                        if (fileResult.hasErr()) {
                                            LoggerFactory.getLogger(ServicePrefetchDLC.class).info("Download for bg failed: " + bg);
                                        }
                                        return Result.none();
                                    });
                                    synchronized (dlManager) {
                                        dlManager.addDefault(DLCManager.DLCType.BACKGROUND, Arrays.asList(bg));
                                    }
                                });
                            }

                            synchronized (extraBlockingJobs) {
                                // Blocking extra jobs are copied under their lock at this moment,
                                // so ones added later are not part of this run's phase one.
                                for (final DLCJob job : extraBlockingJobs) {
                                    jobs.add((Forked.Job) () -> job.run(dlManager));
                                }
                            }

                            Forked.forked(jobs, MAX_SIMULTANEOUS_DOWNLOADS);
                        } finally {
                            // Because this sits in finally, PrefetchingDone is provided even when
                            // phase one is interrupted or a job throws. The signal comes before
                            // the perf measurement stops.
                            signalCompletion(context);
                            PerfCtr.stopMeasure("prefetch resources", startMeasure);
                        }

                        // download all required content of those files
                        for (String style : stylesName) {
                            try {
                                DesignStyleV2 ds = dlManager.getDesignStyle(style);
                                UtilDownload.downloadStyleDependencies(dlManager, ds, MAX_SIMULTANEOUS_DOWNLOADS, false,
                                        new UtilDownload.ErrorCallback() {
                                            @Override
                                            public void onError(String dlcId, String message,Throwable exception) {
                                                // getClass() here is the anonymous callback class,
                                                // which becomes the log tag.
                                                Log.e(getClass(),
                                                        String.format("Download failed for %s %s (%s)",dlcId,message,
                                                                exception.toString()));
                                            }
                                        });
                            } catch (DLCManager.DLCManagerException e) {
                                // styles that cannot be loaded are skipped
                            }
                        }

                        // Phase three runs the non-blocking extra jobs, again copied under their
                        // lock.
                        ArrayList jobs = new ArrayList<>(16);
                        synchronized (extraJobs) {
                            for (final DLCJob job : extraJobs) {
                                jobs.add((Forked.Job) () -> job.run(dlManager));
                            }
                        }
                        Forked.forked(jobs, MAX_SIMULTANEOUS_DOWNLOADS);
                    } catch (InterruptedException e) {
                        // interrupted, stop prefetching
                    }
                });
    }

    private static void signalCompletion(Context c) {
        // Completion is provided to the application instance found from the context, not to the
        // context itself.
        Services.provide(AbsApplicationCewe.getInstance(c), new PrefetchingDone()).start();
    }

    public static interface DLCJob {
        public void run(DLCManager dlManager);
    }

    /**
     * Public mutable list, read by each style job at the moment that job runs.
     */
    public static ArrayList<String> defaultDesigns = new ArrayList<>();

}
