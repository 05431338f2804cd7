/*
 * Runs an Android foreground service that keeps the process alive while an order is transferred,
 * and shows each fulfillment stage as its foreground notification. On start it sets up the
 * notification channels and, on a forked job, posts a zero-progress notification. It then wires
 * FulfillmentEventHandlers over the fulfillment event queue so that each stage event calls one of
 * the handler methods here. Every handler goes through updateForegroundNotification, which keeps
 * the last posted id and progress as shared state and re-posts only when either changes.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.utils.BumpingActivity
import de.brilaro.cewe.applib.core.utils.push.NotificationSetup
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor
import de.brilaro.core.concurrent.Forked

class OrderTransferForegroundService : Service() {

    companion object {
        @JvmStatic
        fun startForegroundService(context: Context) {
            // ContextCompat picks startForegroundService on API 26+ and startService below; on 26+
            // the service must then call startForeground promptly, which the forked job does
            // through its first onProgress call.
            ContextCompat.startForegroundService(context, Intent(context, OrderTransferForegroundService::class.java))
        }

        @JvmStatic
        fun stopForegroundService(context: Context) {
            context.stopService(Intent(context, OrderTransferForegroundService::class.java))
        }
    }

    /**
     * Stays null until the forked job wires the listeners, so until then the hasFrontend() checks
     * give null, which is not false, and notifications stay at normal priority.
     */
    private var fulfillmentEvents: FulfillmentEventHandlers? = null

    private var currentNotificationId: Int? = null
    /**
     * Null for every notification except the progress one.
     */
    private var currentProgress: Int? = null

    /**
     * Decoded once, on the first notification build; the !! throws if the launcher drawable cannot
     * be loaded.
     */
    private val largeIcon by lazy {
        getDrawable(R.mipmap.ic_launcher_fotowelt)!!.toBitmap()
    }

    private fun createNotificationBuilder(highPriority: Boolean): NotificationCompat.Builder {
        // Every notification opens the same activity intent; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android targets.
        val tapIntent =
            PendingIntent.getActivity(this, 0, BumpingActivity.startIntent(this), PendingIntent.FLAG_IMMUTABLE)
        val channelId = if (highPriority)
            "order_process_action" else
            "order_process_info"
        val builder = NotificationCompat.Builder(this, channelId)
            .setLargeIcon(largeIcon)
            .setSmallIcon(R.drawable.ico_notification_info)
            .setContentIntent(tapIntent)
        // From API 26, priority and sound come from the notification channel, so there only the
        // channel choice above applies; older versions get max priority and the default sound set
        // directly.
        if (highPriority && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_MAX)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        return builder
    }

    // Only re-posts the foreground notification when its id or progress changed
    private fun updateForegroundNotification(notificationId: Int, progress: Int? = null, notification: () -> Notification) {
        // Example: progress 0.456 and then 0.457 both scale to 45 under the same id, so the second
        // is skipped; 0.46 gives 46 and is posted. Complete and cancel share one id with null
        // progress, so whichever arrives second is not re-posted.
        if (currentNotificationId == null || currentNotificationId != notificationId || currentProgress != progress) {
            currentNotificationId = notificationId
            currentProgress = progress
            // Calling startForeground with another id swaps the foreground notification instead of
            // adding one.
            startForeground(notificationId, notification())
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null makes the service start-only; it cannot be bound.
        return null
    }

    internal fun onProgress(progress: XTCIFulfillmentProcessor.FulfillmentProgress) {
        // The fraction is truncated to 0..100, so 0.999 shows as 99.
        updateForegroundNotification(R.id.notification_progress_id, progress = (progress.progress * 100).toInt()) {
            createNotificationBuilder(false)
                .setContentTitle(getString(R.string.notification_order_is_processing))
                .setTicker(getString(R.string.notification_tap_to_return_to_app))
                .setProgress(100, (progress.progress * 100).toInt(), false)
                .setOngoing(true)
                .build()
        }
    }

    internal fun onAwaitDisableDuplicateCheck() {
        updateForegroundNotification(R.id.notification_duplicate_check_id) {
            // Uses the high-priority channel only when the handlers report no frontend, so the
            // prompt is noticed when the app is not visible.
            createNotificationBuilder(fulfillmentEvents?.hasFrontend() == false)
                .setContentTitle(getString(R.string.notification_order_found_similar))
                .setContentText(getString(R.string.notification_tap_to_return_to_app))
                .build()
        }
    }

    internal fun onAwaitRetryAgain(t: Throwable) {
        updateForegroundNotification(R.id.notification_retry_again_id) {
            createNotificationBuilder(fulfillmentEvents?.hasFrontend() == false)
                .setContentTitle(getString(R.string.notification_order_error))
                .setContentText(getString(R.string.notification_tap_to_return_to_app))
                .build()
        }
    }

    internal fun onAwaitPayment() {
        updateForegroundNotification(R.id.notification_purchase_id) {
            createNotificationBuilder(fulfillmentEvents?.hasFrontend() == false)
                .setContentTitle(getString(R.string.order_status_paying))
                .setContentText(getString(R.string.notification_order_enter_payment_info))
                .build()
        }
    }

    internal fun onPurchaseComplete() {
        updateForegroundNotification(R.id.notification_complete_or_canceled_id) {
            createNotificationBuilder(fulfillmentEvents?.hasFrontend() == false)
                .setContentTitle(getString(R.string.notification_order_is_finished))
                .setContentText(getString(R.string.notification_tap_to_return_to_app))
                .build()
        }
    }

    internal fun onPurchaseCanceled() {
        updateForegroundNotification(R.id.notification_complete_or_canceled_id) {
            // Unlike completion, cancellation always uses the normal-priority channel.
            createNotificationBuilder(false)
                .setContentTitle(getString(R.string.notification_order_is_canceled))
                .setContentText(getString(R.string.notification_tap_to_return_to_app))
                .build()
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        NotificationSetup.setupNotificationChannels(this)

        // Runs on a forked thread, since onStartCommand is called on the main thread and fetching
        // the fulfillment could block it.
        Forked.forkRunIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                onProgress(XTCIFulfillmentProcessor.FulfillmentProgress().setProgress(0f))

                val fullfillment = AbsApplicationCewe.getMFullfillment(this@OrderTransferForegroundService)

                // Each start command builds new handlers and overwrites the field.
                fulfillmentEvents = FulfillmentEventHandlers(fullfillment.eventQueue).apply {
                    setOnProgressListener(this@OrderTransferForegroundService::onProgress)
                    setOnAwaitDisableDuplicateCheck(this@OrderTransferForegroundService::onAwaitDisableDuplicateCheck)
                    setOnAwaitRetryAgain(this@OrderTransferForegroundService::onAwaitRetryAgain)
                    setOnAwaitPaymentListener(this@OrderTransferForegroundService::onAwaitPayment)
                    setOnPurchaseCompleteListener(this@OrderTransferForegroundService::onPurchaseComplete)
                    setOnPurchaseCanceledListener(this@OrderTransferForegroundService::onPurchaseCanceled)
                }
            }
        })
        // START_NOT_STICKY keeps the system from recreating the service after it kills the
        // process.
        return START_NOT_STICKY
    }
}
