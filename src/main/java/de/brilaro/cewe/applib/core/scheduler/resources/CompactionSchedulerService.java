/*
 * Schedules and runs a daily background compaction (truncpack) of the WIZ resource data source,
 * using the platform JobScheduler. scheduleJob registers a persisted periodic job that needs
 * charging, or cancels it on listed Galaxy S5 devices. When the system starts the job, onStartJob
 * replaces any running worker with a new WizCompactionThread held in mCurrentJob, and onStopJob
 * interrupts it. The thread waits for the resources module, backs off whenever an app activity is
 * visible, runs truncpack, and calls jobFinished on each exit path. In development mode it also
 * posts progress and status notifications.
 */
package de.brilaro.cewe.applib.core.scheduler.resources;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Panic;
import std.concurrent.Progress;

/**
 * scheduling the compaction of the wiz file
 */
public class CompactionSchedulerService extends JobService {

    /**
     * identifies the scheduled job
     */
    private static final int JOB_ID = 87467236;

    /**
     * Every notification from this service uses this one id, so each new one replaces the previous
     * one instead of stacking.
     */
    private static final int NOTIFICATION_ID = R.id.compaction_notification_id;

    /** Galaxy S5 model names (Build.MODEL) */
    private static final List<String> GALAXY_S5_MODEL_NAMES = Arrays.asList(
            "SAMSUNG-SM-G900AZ",
            "SC-04F", "SCL23",
            "SM-G9006W", "SM-G9008W", "SM-G9009W",
            "SM-G900F", "SM-G900FQ", "SM-G900H", "SM-G900I", "SM-G900K", "SM-G900L", "SM-G900M", "SM-G900MD",
            "SM-G900P", "SM-G900R4", "SM-G900R6", "SM-G900R7", "SM-G900S",
            "SM-G900T", "SM-G900T1", "SM-G900T3", "SM-G900T4", "SM-G900V", "SM-G900W8", "SM-G900X",
            "SM-G906K", "SM-G906L", "SM-G906S",
            "SM-S903VL");

    /** Galaxy S5 device names (Build.DEVICE) */
    private static final List<String> GALAXY_S5_DEVICENAMES = Arrays.asList(
            "SC-04F", "SCL23",
            "k3g", "klte", "klteMetroPCS", "klteacg", "klteaio", "klteatt", "kltecan", "klteduoszn",
            "kltektt", "kltelgt", "kltelra", "klteskt", "kltespr", "kltetfnvzw", "kltetmo", "klteusc", "kltevzw",
            "kwifi",
            "lentisltektt", "lentisltelgt", "lentislteskt");

    /** Can only be one at a time */
    private volatile WizCompactionThread mCurrentJob;

    /**
     * Returning true tells JobScheduler that the work continues on another thread and that
     * jobFinished will be called later.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        final Logger logger = LoggerFactory.getLogger(getClass());
        logger.info("onStartJob: {}", params);
        spawnJob(params);
        return true;
    }

    /**
     * A device is excluded if either its Build.DEVICE or its Build.MODEL is in the Galaxy S5
     * lists; matching is exact and case-sensitive.
     */
    private static boolean canJobStartOnDevice() {
        if (GALAXY_S5_DEVICENAMES.contains(Build.DEVICE) || GALAXY_S5_MODEL_NAMES.contains(Build.MODEL)) {
            LoggerFactory.getLogger(CompactionSchedulerService.class).info("onStartJob: Skipping WizCompaction on Samsung S5.");
            return false;
        }
        return true;
    }

    /**
     * Returning true asks JobScheduler to reschedule the job that was stopped before it finished.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        final Logger logger = LoggerFactory.getLogger(getClass());
        logger.info("onStopJob: {}", params);

        // The volatile field is read once into a local, so the null check and the interrupt act on
        // the same thread even if the field changes meanwhile.
        final Thread job = mCurrentJob;
        if (job != null) {
            job.interrupt();
            mCurrentJob = null;
        }
        return true;
    }

    /**
     * An older worker is interrupted before the new one starts. It stops only where it reacts to
     * interrupts, such as its sleeps, so the field always points to the newest thread.
     */
    private void spawnJob(JobParameters params) {
        final Thread job = mCurrentJob;
        if (job != null) {
            job.interrupt();
            mCurrentJob = null;
        }

        final WizCompactionThread wizCompactionThread = new WizCompactionThread(this, params);
        wizCompactionThread.start();
        mCurrentJob = wizCompactionThread;
    }

    /**
     * Specify that the CompactionSchedulerService shall run
     *
     * @param context The Context.
     */
    public static void scheduleJob(Context context) {
        LoggerFactory.getLogger(CompactionSchedulerService.class).info("scheduleJob");
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        // On an excluded device, a job already registered under JOB_ID is removed, so a persisted
        // schedule from earlier does not keep running.
        if (!canJobStartOnDevice()) {
            scheduler.cancel(JOB_ID);
            LoggerFactory.getLogger(CompactionSchedulerService.class).info("WizCompaction canceled on unsupported device.");
            return;
        }

        ComponentName serviceComponent = new ComponentName(context, CompactionSchedulerService.class);

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);

        // 1000 ms * 60 * 60 * 24 = 86400000
        builder.setPeriodic(24 * 60 * 60 * 1000);
        // NETWORK_TYPE_NONE means the job has no network requirement; compaction is local only.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        builder.setRequiresCharging(true);
        // A persisted job stays scheduled across device reboots.
        builder.setPersisted(true);

        if (scheduler == null) {
            LoggerFactory.getLogger(CompactionSchedulerService.class).error("unable to schedule job, service is null");
            return;

        }

        // Scheduling again with the same JOB_ID replaces the existing job rather than adding a
        // second one.
        int resultCode = scheduler.schedule(builder.build());
        if (resultCode != JobScheduler.RESULT_SUCCESS) {
            LoggerFactory.getLogger(CompactionSchedulerService.class).error("job not scheduled, error: {}", resultCode);
        } else {
            LoggerFactory.getLogger(CompactionSchedulerService.class).info("job scheduled");
        }


    }

    /**
     * Worker for a single compaction run. Each return path reports jobFinished with false, so a
     * finished, skipped or failed run is never rescheduled early and waits for the next period.
     */
    private static class WizCompactionThread extends Thread {
        private final JobService mService;
        private final JobParameters mParameters;

        WizCompactionThread(JobService service, JobParameters parameters) {
            mService = service;
            mParameters = parameters;
        }

        @Override
        public void run() {
            // The exception is kept and handled after the try block, so success and failure share
            // the same final reporting path.
            Exception throwable = null;
            // Stays false until the configuration has been read, so a failure before that point
            // posts no notification.
            boolean fIsDebug = false;
            try {
                // give the resources some time for init
                Thread.sleep(10000);

                // The first check passes false because the debug flag is not known yet, so no
                // cancel notification can be shown here.
                if (checkPhotoworldVisibility(false)) return;


                // Polls once per second. Checks happen at waitedSoFar 0, 1000 … 30000, and after
                // the last failed check the counter reaches 31000 and the loop ends. That gives
                // about 31 seconds of waiting on top of the initial 10-second sleep.
                int waitedSoFar = 0;
                WIZDataSource wizDataSource = null;
                // waiting until resources active
                do {
                    // The module manager, the resources module and its factory must all exist
                    // before the data source can be fetched; any missing link means another wait.
                    if (getApplication().getCEWEModuleManager() != null &&
                            getApplication().getCEWEModuleManager().getModule(CWMResources.class) != null &&
                            getApplication().getCEWEModuleManager().getModule(CWMResources.class).getFactory() != null) {
                        wizDataSource = getApplication().getCEWEModuleManager().getModule(CWMResources.class).getFactory().getResources();

                        CWMConfiguration cfg = getApplication().getCEWEModuleManager().getModule(CWMConfiguration.class);
                        if (cfg == null) {
                            throw new Panic("cfg must not be null at this time");
                        }
                        fIsDebug = cfg.getPhotoworldConfiguration().isDevelopmentMode();
                        break;
                    } else {
                        Thread.sleep(1000);
                        waitedSoFar += 1000;
                    }
                } while (waitedSoFar <= 30000);

                // break is only reached while waitedSoFar is still at most 30000, so a value above
                // 30000 can only mean the resources never became ready.
                if (waitedSoFar > 30000) {
                    LoggerFactory.getLogger(getClass()).error("timeout: failed to wait until the resources are ready - no compaction performed");
                    mService.jobFinished(mParameters, false);
                    return;
                }

                // Checked again now that the debug flag is known, so in development mode the
                // cancel is shown as a notification.
                if (checkPhotoworldVisibility(fIsDebug)) return;

                if (fIsDebug) {
                    showStartDebugNotification();
                }

                // Only in development mode are small databases skipped; for example 42 pack files
                // is below 100, so an ignore notification is shown and no compaction runs. Outside
                // development mode compaction always proceeds.
                if (fIsDebug) {
                    int packFileCnt = wizDataSource.getWiz().getPackFiles().size();
                    if (packFileCnt < 100) {
                        showIgnoreNotification(packFileCnt);
                        mService.jobFinished(mParameters, false);
                        return;
                    }
                }

                // A last visibility check just before the long truncpack call, since the user may
                // have opened the app during the waits.
                if (checkPhotoworldVisibility(fIsDebug)) return;

                long timeBegin = PerfCtr.startMeasure();
                // Wall-clock start time, used only for the seconds shown in the debug success
                // notification; PerfCtr keeps its own measurement.
                final long[] startMillis = new long[1];
                startMillis[0] = System.currentTimeMillis();

                final boolean showProgress = fIsDebug;
                // truncpack reports progress as a fraction between 0 and 1, which the listener
                // turns into an integer percent.
                wizDataSource.getWiz().truncpack(new Progress.AbsProgress<Float>() {
                    private int lastPercent = -1;
                    private int percent;

                    @Override
                    protected void onProgressPublished(Float aFloat) {
                        LoggerFactory.getLogger(getClass()).info("truncpack: {}%", aFloat * 100);
                        // The cast truncates; for example 0.456 becomes 45.6 and then 45.
                        percent = (int) (aFloat * 100);
                        // A notification is posted only when the whole percent changes, so many
                        // fractional reports within the same percent produce a single update.
                        if (showProgress && percent != lastPercent) {
                            showProgressNotification(percent);
                        }
                        lastPercent = percent;

                    }
                });
                // Posts 100% explicitly, so the debug notification ends complete whatever value
                // was published last.
                if (fIsDebug) {
                    showProgressNotification(100);
                }

                LoggerFactory.getLogger(getClass()).info("truncpack complete");
                // The job is reported finished before the performance measurement and the debug
                // notification, which only log and display.
                mService.jobFinished(mParameters, false);
                PerfCtr.stopMeasure("compactIfNeeded", timeBegin);
                if (fIsDebug) {
                    // Elapsed milliseconds become seconds in the message; for example 12345 ms is
                    // shown as 12.345 seconds.
                    long time = System.currentTimeMillis() - startMillis[0];
                    showStopSuccessNotification(time);
                }

            } catch (Exception e) {
                throwable = e;
            }

            // Any exception, including an InterruptedException from a sleep after onStopJob, ends
            // here: it is logged, the job is finished, and in development mode a failure
            // notification is shown.
            if (throwable != null) {
                LoggerFactory.getLogger(getClass()).error("failed to truncpack", throwable);
                mService.jobFinished(mParameters, false);
                if (fIsDebug) {
                    showStopFailNotification(throwable);
                }
            }
        }

        /**
         * Returns true after it has already called jobFinished, so the caller must return
         * immediately and not finish the job a second time.
         */
        private boolean checkPhotoworldVisibility(boolean fIsDebug) {
            if (AbsActivityCewe.isVisible()) {
                if (fIsDebug) {
                    showCancelNotification();
                }
                LoggerFactory.getLogger(getClass()).info("the activity is visible, do not disturb the user -  no compaction performed");
                mService.jobFinished(mParameters, false);
                return true;
            }
            return false;
        }

        private void showStartDebugNotification() {
            showNotification("awaking the wiz", "Start compacting resource database...");
        }

        private void showProgressNotification(int percent) {
            showNotification("the wiz is conjuring", "Level up at " + percent + "%");
        }

        private void showStopSuccessNotification(long time) {
            showNotification("dozing the wiz", "Compacting required " + time / 1000f + " seconds to complete");
        }

        private void showStopFailNotification(Throwable throwable) {
            showNotification("the wiz in panic", "stopped and failed: " + throwable.toString());
        }

        private void showIgnoreNotification(int packFileCnt) {
            showNotification("the wiz is relaxed", "has only " + packFileCnt + " pack files");
        }

        private void showCancelNotification() {
            showNotification("the wiz has stopped", "does not want to disturb the holy user");
        }

        /**
         * The notification manager may be unavailable; in that case the message is only logged and
         * the run continues.
         */
        private void showNotification(String title, String message) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
            builder.setSmallIcon(R.drawable.ic_hourglass_empty_white_48dp);
            builder.setContentTitle(title);
            builder.setColor(getApplication().getResources().getColor(R.color.cd_main));
            builder.setContentText(message);
            Notification notification = builder.build();
            NotificationManager notMg = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notMg != null) {
                notMg.notify(NOTIFICATION_ID, notification);
            } else {
                LoggerFactory.getLogger(getClass()).error("failed to create notification, service is unavailable");
            }

        }

        /**
         * Casts the service's application, so the hosting application class must extend
         * AbsApplicationCewe; any other class throws ClassCastException at the first call.
         */
        private AbsApplicationCewe getApplication() {
            return (AbsApplicationCewe) mService.getApplication();
        }
    }
}
