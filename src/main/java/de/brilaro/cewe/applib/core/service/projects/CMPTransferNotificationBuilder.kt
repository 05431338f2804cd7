/*
 * Builds the two notifications of the project transfer service: an ongoing progress notification
 * rebuilt from one kept builder, and a one-off summary once transfers end. update reads a
 * CMPTransferJobsData snapshot and skips the rebuild unless progress grew or force is set.
 * Otherwise it fills in the percent, the progress bar and a status title from getServiceText.
 * getConclusionNotification starts from a fresh builder and turns the failed, canceled and done
 * counts into title and text. Both tap targets use the same BumpingActivity intent, passed through
 * enrichIntentWithAction with a JUMP_TO_TAB action and target tab 1.
 */
package de.brilaro.cewe.applib.core.service.projects

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.intents.IntentAction
import de.brilaro.cewe.applib.core.intents.UtilIntent
import de.brilaro.cewe.applib.core.intents.procedures.ProcedureJumpTab
import de.brilaro.cewe.applib.core.utils.BumpingActivity

import java.util.Collections

/**
 * Updates the contents of the service notification of the transfer service
 */
internal class CMPTransferNotificationBuilder(context: Context) {

    /*
    Helpers for notification management
     */
    private val smallIcon = R.drawable.ic_notification_i

    /**
     * Created once per builder; the lazy projectsIntent below hands back this same object, so both
     * names refer to one Intent.
     */
    private val bumpingActivityIntent = BumpingActivity.startIntent(context)

    /**
     * Its delegate is set up at this point in construction and first read by the notifBuilder
     * initializer, so it must stay declared above notifBuilder.
     */
    private val projectsIntent by lazy {

        // The block's result is not kept: the lazy value carries whatever enrichIntentWithAction
        // leaves on bumpingActivityIntent itself.
        with(bumpingActivityIntent) {
            UtilIntent.enrichIntentWithAction(
                this,
                Collections.singletonList(IntentAction.JUMP_TO_TAB),
                mapOf(
                    ProcedureJumpTab.TARGET_TAB_KEY to 1
                )
            )
        }

        bumpingActivityIntent
    }


    /*
    This builder will be kept so the notification state is kept
     */
    private val notifBuilder = NotificationCompat.Builder(
        context,
        "project_status"
    ).apply {
        // These settings persist across every update call because the same builder is reused;
        // ongoing keeps the user from swiping it away.
        setSmallIcon(smallIcon)
        setOngoing(true)
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated constructions share one
        // PendingIntent slot and refresh its extras rather than add another.
        setContentIntent(
            PendingIntent.getActivity(
                context,
                0 /* request code */,
                projectsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    // to ensure, that the notification is never sent too often
    private var lastProgress: Int = -1

    /**
     * Updates the contents of the notification with the given progress
     *
     * Returns null if no update was necessary
     */
    fun update(
        context: Context,
        dataSnapshot: CMPTransferJobsData,
        force: Boolean
    ): Notification? {
        val internalProgress = dataSnapshot.overallProgress()

        // Once a first notification has passed the check, the kept builder is switched to silent
        // for good, so later progress steps do not alert again; this read of lastProgress is
        // outside the lock.
        if (lastProgress != -1)
            notifBuilder.setNotificationSilent()

        // Check and store happen under one lock, so two callers cannot both pass with the same
        // value. Example: lastProgress 5 and progress 5 return null unless force is true; progress
        // 6 passes and stores 6. The starting -1 lets any progress from 0 up through on the first
        // call.
        synchronized(this) {
            if (lastProgress >= internalProgress && !force)
                return null

            lastProgress = internalProgress
        }

        // Float division keeps the fraction: progress 3 of max 8 gives 0.375, times 100 is 37.5,
        // truncated to 37.
        val progressInPercent =
            (100.0f * (dataSnapshot.overallProgress().toFloat() / dataSnapshot.maxProgress())).toInt()

        with(notifBuilder)
        {
            // The bar maximum is fixed at 100, so the percent value fits directly; when
            // isIndeterminate is true, the bar ignores the value.
            setProgress(
                100,
                progressInPercent,
                dataSnapshot.isIndeterminate
            )
            setContentTitle(getServiceText(context, dataSnapshot))
            setSubText("${progressInPercent}%")
        }

        // Building from the kept builder carries over the icon, tap target, silence and everything
        // set in earlier calls.
        return notifBuilder.build()
    }

    /**
     * Chooses the title by phase and direction. While preparing, a single started job gets a
     * direction-only text and several get current of started. While transferring, a run without
     * downloads counts as uploading, one without uploads as downloading, and a mix uses the
     * generic transfer text.
     */
    private fun getServiceText(context: Context, dataSnapshot: CMPTransferJobsData): String {

        return if (dataSnapshot.isPreparing) {
            if (dataSnapshot.jobsStartedUp + dataSnapshot.jobsStartedDown == 1) {
                if (dataSnapshot.jobsStartedUp == 1)
                    context.getString(R.string.cmp_transfer_notif_prep_upload)
                else
                    context.getString(R.string.cmp_transfer_notif_prep_download)
            } else
                context.getString(
                    R.string.cmp_transfer_notif_prep_x_of_y,
                    dataSnapshot.currentJob(),
                    dataSnapshot.startedJobs()
                )
        } else {
            // The plural form is keyed on startedJobs. With no started jobs in either direction,
            // this upload branch is the one taken.
            if (dataSnapshot.jobsStartedDown == 0) {
                context.resources.getQuantityString(
                    R.plurals.cmp_transfer_notif_uploading_x_of_y,
                    dataSnapshot.startedJobs(),
                    dataSnapshot.currentJob(),
                    dataSnapshot.startedJobs()
                )
            } else if (dataSnapshot.jobsStartedUp == 0) {
                context.resources.getQuantityString(
                    R.plurals.cmp_transfer_notif_downloading_x_of_y,
                    dataSnapshot.startedJobs(),
                    dataSnapshot.currentJob(),
                    dataSnapshot.startedJobs()
                )
            } else
                context.resources.getString(
                    R.string.cmp_transfer_notif_transfer_x_of_y,
                    dataSnapshot.currentJob(),
                    dataSnapshot.startedJobs()
                )
        }
    }

    fun getConclusionNotification(
        context: Context,
        dataSnapshot: CMPTransferJobsData
    ): Notification {

        // A separate builder, so the summary does not inherit the ongoing flag, silence or
        // progress bar of the kept one.
        val notiBuilder = NotificationCompat.Builder(
            context,
            "project_status"
        )

        with(notiBuilder)
        {
            setSmallIcon(smallIcon)
            // A request code taken from the truncated clock time varies from call to call, keeping
            // this PendingIntent apart from the request-code-0 one; FLAG_ONE_SHOT lets it fire
            // only once.
            setContentIntent(
                PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toInt() /* request code */,
                    projectsIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            // Tapping removes the summary.
            setAutoCancel(true)

            // Gathers the failure and cancellation lines; they are applied only at the end.
            val contentText = StringBuilder()

            if (dataSnapshot.jobsFailed > 0) {
                contentText.append(
                    context.resources.getQuantityString(
                        R.plurals.cmp_transfer_notif_error_x,
                        dataSnapshot.jobsFailed,
                        dataSnapshot.jobsFailed
                    )
                )
            }

            if (dataSnapshot.jobsCanceled > 0) {
                // A newline goes in only when a failure line already exists, so a cancel-only
                // summary has no leading break.
                if (contentText.isNotBlank())
                    contentText.append("\n")
                contentText.append(
                    context.resources.getQuantityString(
                        R.plurals.cmp_transfer_notif_canceled_x,
                        dataSnapshot.jobsCanceled,
                        dataSnapshot.jobsCanceled
                    )
                )

            }

            if (dataSnapshot.jobsDone > 0) {
                // all jobs done: the summary goes into the content text, otherwise into the title
                if (dataSnapshot.jobsDone == dataSnapshot.startedJobs()) {
                    val contentTitle = StringBuilder()
                    if (dataSnapshot.jobsStartedDown == 0) {
                        contentTitle.append(
                            context.resources.getString(
                                R.string.cmp_transfer_notif_upload_done
                            )
                        )
                    } else if (dataSnapshot.jobsStartedUp == 0) {
                        contentTitle.append(
                            context.resources.getString(
                                R.string.cmp_transfer_notif_download_done
                            )
                        )
                    } else {
                        contentTitle.append(
                            context.resources.getString(
                                R.string.cmp_transfer_notif_transfer_done
                            )
                        )
                    }
                    // If failure or cancellation text was gathered, the setContentText at the end
                    // replaces this.
                    setContentText(contentTitle.toString())
                } else {
                    val contentTitle = StringBuilder()

                    // Same direction rule as getServiceText: no downloads means uploads, no
                    // uploads means downloads.
                    if (dataSnapshot.jobsStartedDown == 0) {
                        contentTitle.append(
                            context.resources.getQuantityString(
                                R.plurals.cmp_transfer_notif_uploads_done,
                                dataSnapshot.jobsDone,
                                dataSnapshot.jobsDone
                            )
                        )
                    } else if (dataSnapshot.jobsStartedUp == 0) {
                        contentTitle.append(
                            context.resources.getQuantityString(
                                R.plurals.cmp_transfer_notif_downloads_done,
                                dataSnapshot.jobsDone,
                                dataSnapshot.jobsDone
                            )
                        )
                    } else {
                        // Mixed directions use a plain string with the count, not a plural.
                        contentTitle.append(
                            context.resources.getString(
                                R.string.cmp_transfer_notif_transfer_x_done,
                                dataSnapshot.jobsDone
                            )
                        )
                    }
                    setContentTitle(contentTitle.toString())
                }
            }

            // Example: 2 failed, 1 canceled and 3 of 6 done give a failure line and a cancel line
            // as text and the partial-done count 3 as title. With nothing failed, canceled or
            // done, neither title nor text is set.
            if (contentText.isNotBlank())
                setContentText(contentText.toString())
        }

        return notiBuilder.build()
    }

}
