/*
 * Runs a foreground service that shows an ongoing, silent notification whose progress bar cycles
 * through 0 to 9 out of 10 every 300 milliseconds on a background job. startForegroundService
 * launches it, and each start builds the notification and calls startForeground. A cancel action
 * on the notification sends getCancelIntent back to the service. That cancel start sets the shared
 * mInterruped flag, which ends the loop, makes later starts of this instance return at once, and
 * stops the service.
 */
package de.brilaro.cewe.applib.core.service.projects

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.utils.BumpingActivity
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.ThreadUtils

import java.util.concurrent.atomic.AtomicBoolean

class DebuggingHelperService : Service() {

    companion object {
        @JvmStatic
        fun getCancelIntent(context: Context): Intent =
            Intent(context, DebuggingHelperService::class.java).also {
                it.putExtra("cancel", true)
            }

        @JvmStatic
        fun startForegroundService(context: Context, state: Int) {
            val intent = Intent(context, DebuggingHelperService::class.java).apply {
                putExtra("state", state)
            }
            // ContextCompat picks the platform's foreground-start call where one is needed, which
            // obliges the service to call startForeground soon; onStartCommand does so before
            // starting the loop.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    val mThread = Thread()
    /**
     * Set only by a cancel start and never cleared, so the running loop stops and this instance
     * ignores further starts.
     */
    val mInterruped = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (mInterruped.get())
            return START_NOT_STICKY

        // The flag is set before the interrupt, so the loop sees it on its next check.
        if (intent.getBooleanExtra("cancel", false)) {
            mInterruped.set(true)
            mThread.interrupt()
            stopSelf()
            return START_NOT_STICKY
        }
        val bob = NotificationCompat.Builder(baseContext, "project_status")
            .apply {
                setSmallIcon(R.drawable.ic_notification_i)
                setOngoing(true)
                setNotificationSilent()
                setContentIntent(
                    PendingIntent.getActivity(
                        baseContext,
                        0 /* request code */,
                        BumpingActivity.startIntent(baseContext),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                addAction(
                    R.drawable.ic_ico_full_cancel,
                    baseContext.getString(R.string.cancel),
                    PendingIntent.getService(
                        baseContext, 0, getCancelIntent(baseContext),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }

        bob.setContentTitle("Launching fatalities...")
        // The starting bar position comes from the start id: start id 13 shows 3 of 10.
        bob.setProgress(10, startId % 10, false)
        val n = bob.build()

        startForeground(R.id.notification_cmp_upload_progress, n)


        // The loop shares bob with onStartCommand and re-posts it under the same notification id
        // on each pass, replacing the one shown; i modulo 10 runs 1 to 9, then 0.
        ThreadUtils.switchThreadIgnoreInterrupt(mThread, object : Forked.Job {
            override fun run() {
                var i = 1
                while (!mInterruped.get()) {
                    bob.setProgress(10, i % 10, false)
                    startForeground(R.id.notification_cmp_upload_progress, bob.build())
                    i++
                    Thread.sleep(300)
                }
            }
        })
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // We don't provide binding, so return null
        return null
    }
}
