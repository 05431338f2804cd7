package de.brilaro.cewe.applib.core.service.projects

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.mbus.MessageBusFactory

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manage and track Upload/Download-Progress of Projects. Runs as foreground-service with a persistent notification.
 */
class CMPTransferForegroundService : Service(), ServiceProjectProgress {

    /**
     * Holds reference to serviceProject object for access to interested projects and job states.
     */
    private var serviceProjects: ServiceProjects? = null

    /**
     * Notificationbuilder for progressnotification. Gets the notification that needs an update.
     */
    private val notifCMPBuilder by lazy { CMPTransferNotificationBuilder(baseContext) }

    /**
     * Projectjobs that must be tracked for their progress to create a comprehensive statusbar-notification.
     */
    internal val activeJobList = ArrayList<Pair<ProjectSubscriptionId, AtomicInteger>>()

    /**
     * Lock for synchronizing insertions into and deletions from activeJobList.
     */
    internal val jobListLock = Object()

    /**
     * Booleanflag to signify different threads if the serviceprojects are being loaded.
     */
    private val settingServiceProjects = AtomicBoolean(false)

    /**
     * Object for handling the status of queued jobs. Synchronized for multithreaded updates.
     */
    internal val transferJobData = CMPTransferJobsData()

    /**
     * Uses a personal NotificationBuilder to update the status of the running service.
     *
     * @param context The context needed to set pending intents of the notifications.
     * @param dataSnapshot A static snapshot of the current jobdata.
     * @param force True if the update should happen regardless of an indeterminate state of the status-notification.
     */
    private fun updateNotification(context: Context, dataSnapshot: CMPTransferJobsData, force: Boolean) {
        // A notification is posted only when update returns one. Reusing the same id replaces the
        // shown progress notification instead of adding a new one.
        notifCMPBuilder.update(context, dataSnapshot, force)?.let {
            startForeground(R.id.notification_cmp_upload_progress, it)
        }

    }

    /**
     * Shows a final notification that either
     * - all transfers have succeeded
     * - how and how many per job-type had failed
     * - how many jobs were canceled
     *
     *
     * @param dataSnapshot A static snapshot of the current jobdata.
     * show a notification with info about the number of transferred jobs
     */
    private fun showConclusion(dataSnapshot: CMPTransferJobsData) {
        // The conclusion uses its own id, apart from the foreground progress notification.
        NotificationManagerCompat.from(applicationContext).apply {
            notify(
                R.id.notification_cmp_upload_conclusion,
                notifCMPBuilder.getConclusionNotification(applicationContext, dataSnapshot)
            )
        }
    }

    /*Common Service structure methods*/
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        //Get the projects if they are not already set
        if (serviceProjects == null && !settingServiceProjects.getAndSet(true)) {
            // The load runs off the calling thread. The flag lets only one load run at a time,
            // even if several start commands arrive before it finishes.
            Forked.forkRun {
                try {
                    serviceProjects = AbsApplicationCewe.getInstance(baseContext).serviceProjects
                } catch (e: InterruptedException) {
                    //do nothing
                } finally {
                    // The flag is reset even after an interrupt, so a later start command can try
                    // the load again.
                    settingServiceProjects.set(false)
                }
            }
        }

        var queuePosition: Int
        // A cancel request carries no project or job kind; it ends the service.
        if (intent.getBooleanExtra(EXTRA_CANCEL, false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Both extras are required. A missing extra throws NullPointerException, and an unknown
        // job kind name makes valueOf throw IllegalArgumentException.
        val projectId = intent.getStringExtra(EXTRA_PROJECTID)!!
        val jobkind = QueueJobKind.valueOf(intent.getStringExtra(EXTRA_JOBKIND)!!)

        // Add the to be started job, uses direction to determine up- or download
        queuePosition = transferJobData
            .updateData(
                if (jobkind == QueueJobKind.PUSH) 1 else 0,
                if (jobkind == QueueJobKind.PULL) 1 else 0,
                0, 0, 0, 0
            )

        // This service wants to receive data about starting, progress or cancellation of jobs for the given project
        // Subscribes while the service can receive these notifications
        MessageBusFactory.getStandardBroadcastingBus()
            .subscribeWeakly(projectId, ServiceProjectProgress::class.java, this)
        // Forcing the update shows the newly queued job right away, regardless of the
        // indeterminate state.
        updateStatus(queuePosition, true)
        // The service is not recreated with this intent if the system kills it.
        return START_NOT_STICKY
    }

    /**
     * Callback method for notifications about progress of a single queuejob.
     * @param projectId The id of the project whose job created the notification
     * @param kind The direction of the queuejob
     * @param progress The progress of the job as a fraction, stored in percent.
     */
    override fun onProgress(projectId: ProjectSubscriptionId?, kind: QueueJobKind?, progress: Float) {
        // Progress without a project id is ignored.
        projectId?.let {
            // Bookkeeping runs off the callback thread. The job list is guarded by jobListLock,
            // and the totals are guarded by transferJobData's own lock.
            Forked.forkRunIgnoreInterrupt {
                var diffProgress = 0
                var queuePosition = 0
                synchronized(jobListLock) {
                    for (entry in activeJobList) {
                        if (projectId == entry.first) {
                            // The fraction becomes whole percent and is swapped into the entry, so
                            // only the change is added to the total. For example, 0.37 after a
                            // stored 20 gives 37 - 20 = 17.
                            val iProgress = (progress * 100).toInt()
                            diffProgress += iProgress - entry.second.getAndSet(iProgress)
                        }
                    }
                }
                // Nothing is published when the project is not tracked or its percent did not
                // change.
                if (diffProgress != 0) {
                    queuePosition = transferJobData.updateData(0, 0, 0, diffProgress, 0, 0)
                    updateStatus(queuePosition)
                }

            }
        }
    }

    /**
     * Callback method for notification about changing state of a single Queuejob.
     * Started jobs are added once to the collection of running jobs.
     * Finished, failed or cancelled jobs are removed once from the activeJobList.
     * @param projectId The id of the project whose job changed the state
     * @param kind The direction of the job that changed the state
     * @param status The new status of the job or null to indicate the impossibility of determining the project as the msg notifying of the status change may have timed out.
     */
    override fun onStatusChanged(projectId: ProjectSubscriptionId?, kind: QueueJobKind?, status: QueueJobStatus?) {
        var queuePosition = 0
        var diffProgress = 0
        status?.let {
            when (it) {
                // Each started job gets an entry at 0 percent. This happens synchronously, unlike
                // the other statuses.
                QueueJobStatus.PROCESSING -> {
                    projectId?.let {
                        synchronized(jobListLock) {
                            activeJobList.add(Pair(projectId, AtomicInteger(0)))
                        }
                    }
                }

                QueueJobStatus.SUCCESS -> {
                    Forked.forkRunIgnoreInterrupt {
                        val jobToBeRemoved = getAndRemoveJobFromActives(projectId)
                        // The job's partial progress is taken out of jobProgress because jobsDone
                        // now counts it as a full 100. For example, a job at 80 gives -80 here and
                        // +100 through jobsDone. An untracked job subtracts 0.
                        diffProgress = -(jobToBeRemoved?.second?.get() ?: 0)
                        queuePosition = transferJobData.updateData(0, 0, 1, diffProgress, 0, 0)
                        updateStatus(queuePosition, true)
                    }
                }

                QueueJobStatus.FAILED -> {
                    Forked.forkRunIgnoreInterrupt {
                        val jobToBeRemoved = getAndRemoveJobFromActives(projectId)
                        diffProgress = -(jobToBeRemoved?.second?.get() ?: 0)
                        // A failed job also counts a full 100 in overallProgress, so its partial
                        // progress is removed the same way.
                        queuePosition = transferJobData.updateData(0, 0, 0, diffProgress, 1, 0)
                        updateStatus(queuePosition, true)
                    }
                }

                QueueJobStatus.CANCELLED -> {
                    Forked.forkRunIgnoreInterrupt {
                        val jobToBeRemoved = getAndRemoveJobFromActives(projectId)
                        diffProgress = -(jobToBeRemoved?.second?.get() ?: 0)
                        // A canceled job's partial progress is removed, and jobsCanceled adds
                        // nothing to overallProgress.
                        queuePosition = transferJobData.updateData(0, 0, 0, diffProgress, 0, 1)
                        updateStatus(queuePosition, true)
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * Updates the status of the service. Is called whenever new datasnapshots come in.
     * @param queuePosition  Position of the update in the queue to track scheduling of updates
     * @param force Tells the notificationBuilder that it should update even if the progress is not important for the user at the moment.
     */
    private fun updateStatus(queuePosition: Int, force: Boolean = false) {
        //we only update if we are more "up-to-date" than the last update, else the notification will change to older data sometimes
        if (transferJobData.dataRevision <= queuePosition) {
            val dataSnapshot = transferJobData.data
            // Are there projects and jobs that are and were queued ?
            if (dataSnapshot.jobsStartedUp + dataSnapshot.jobsStartedDown > dataSnapshot.jobsDone + dataSnapshot.jobsFailed + dataSnapshot.jobsCanceled) {
                // The snapshot is taken after the revision check, so it may already include later
                // changes.
                updateNotification(baseContext, dataSnapshot, force)
            } else {
                //there was nothing to do
                showConclusion(dataSnapshot)
                // This is reached once done, failed and canceled jobs together equal the started
                // jobs. For example, 2 started, 1 done and 1 canceled gives 2 > 2, which is false,
                // so the conclusion is shown and the service ends itself.
                stopSelf()
            }
        }
    }

    /**
     * Removes a job with the given id from the list of active jobs and returns the job removed.
     *
     * @param jobId id of the job to be removed from the list
     * @return removed job from the list. null if not found
     */
    private fun getAndRemoveJobFromActives(jobId: String?): Pair<String, AtomicInteger>? {
        // When several entries share the id, the last one found is removed. A null id removes
        // nothing and returns null.
        var existingJob: Pair<ProjectSubscriptionId, AtomicInteger>? = null
        synchronized(jobListLock) {
            if (jobId != null) {
                for (entry in activeJobList) {
                    if (jobId == entry.first) {
                        existingJob = entry
                    }
                }
            }
            if (existingJob != null) {
                activeJobList.remove(existingJob)
            }
        }
        return existingJob

    }

    /**
     * Binding is not supported; the service is used only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private const val EXTRA_PROJECTID = "projectid"
        private const val EXTRA_JOBKIND = "jobkind"
        private const val EXTRA_CANCEL = "cancel"

        /**
         * Entry point for starting the ForegroundService.
         *
         * @param context The Context needed for finding the proper applicationContext.
         * @param projectSubscriptionId ProjectID to be uploaded.
         * @param kind Kind of transfer Job.
         */
        @JvmStatic
        fun startForegroundService(context: Context, projectSubscriptionId: ProjectSubscriptionId, kind: QueueJobKind) {
            val intent = Intent(context, CMPTransferForegroundService::class.java).apply {
                putExtra(EXTRA_PROJECTID, projectSubscriptionId)
                putExtra(EXTRA_JOBKIND, kind.name)
                putExtra(EXTRA_CANCEL, false)
            }
            // On platforms that require it, this starts the service as a foreground service. The
            // service then reaches startForeground through updateNotification.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stops running ForegroundService.
         *
         * @param context The Context of the program running the Service to cancel.
         */
        @JvmStatic
        fun stopForegroundService(context: Context) {
            val intent = Intent(context, CMPTransferForegroundService::class.java)
            context.stopService(intent)
        }

        @JvmStatic
        fun getCancelIntent(context: Context): Intent {
            // This targets the same service as the start intent, with the cancel flag set to true.
            return Intent(context, CMPTransferForegroundService::class.java).apply { putExtra(EXTRA_CANCEL, true) }
        }
    }
}
