/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification payload becomes a
 * system notification. Its channel id is checked against the configured channels, and its icon is
 * resolved from the payload or a default. Its tap action is chosen from the data map's "action"
 * entry. Data-only messages are logged but not shown. New push tokens are passed on to
 * FirebasePushManager.
 */
package de.brilaro.cewe.applib.core.utils.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.utils.BumpingActivity

import org.slf4j.LoggerFactory

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        LoggerFactory.getLogger(javaClass).debug("From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            LoggerFactory.getLogger(javaClass).debug("Message data payload: ${remoteMessage.data}")

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            LoggerFactory.getLogger(javaClass)
                .debug("Message Notification Title: ${it.title}")
            LoggerFactory.getLogger(javaClass)
                .debug("Message Notification Body: ${it.body}")
            LoggerFactory.getLogger(javaClass)
                .debug("Message Notification Channel: ${it.channelId}")

            // Only reached when a notification payload is present.
            remoteMessage.showNotification(this)
        }
    }

    private fun RemoteMessage.showNotification(context: Context) {
        val notification = notification ?: return
        // A missing or unknown channel id falls back to THE_VOID. For example, "promo" is not in
        // channelNames and so becomes "void_channel", which is configured with IMPORTANCE_NONE.
        val channelId = (notification.channelId ?: NotificationConfiguration.THE_VOID).let { if (it in NotificationConfiguration.channelNames) it else NotificationConfiguration.THE_VOID }
        // Below Android O there are no channels to silence the fallback, so messages routed to the
        // void are dropped here instead.
        if (channelId == NotificationConfiguration.THE_VOID && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        NotificationCompat.Builder(context, channelId).also { builder ->
            builder.setSmallIcon(getIconDrawableRes(context) ?: R.drawable.ico_notification_info)
            // Sets the notification's accent colour from the app's resources.
            builder.color = ContextCompat.getColor(context, R.color.cd_main)
            builder.setContentTitle(notification.title)
            builder.setContentText(notification.body)
            builder.setStyle(NotificationCompat.BigTextStyle().also { bigText -> bigText.bigText(notification.body) })
            builder.setAutoCancel(true)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            builder.setContentIntent(getContentIntent(context))
            // generateViewId returns a new id on each call, so each message posts its own
            // notification rather than replacing an earlier one. The payload tag may be null.
            NotificationSetup.getNotificationManager(context)
                .notify(notification.tag, ViewCompat.generateViewId(), builder.build())
        }
    }

    private fun RemoteMessage.getIconDrawableRes(context: Context): Int? {
        val notification = notification
        var icon: String? = notification?.icon ?: return null
        // The literal "myicon" is treated the same as no icon.
        if (icon == "myicon") icon = null
        if (icon == null) return null
        // A plain name such as "ic_push" is looked up as a drawable. getIdentifier returns 0 when
        // nothing matches, and that is mapped to null.
        if (!Regex("^@(.+?)/(.+)$").matches(icon)) {
            return context.resources.getIdentifier(
                icon,
                "drawable",
                context.applicationContext.packageName
            ).takeIf { it != 0 }
        }
        // For "@mipmap/ic_launcher" the type is "mipmap" and the name is "ic_launcher". The
        // reluctant first group stops at the first slash.
        val type = Regex("^@(.+?)/(.+)$").replaceFirst(icon, "$1")
        val name = Regex("^@(.+?)/(.+)$").replaceFirst(icon, "$2")
        val drawableRes = context.resources.getIdentifier(
            name,
            type,
            context.applicationContext.packageName
        )
        return if (drawableRes == 0) null else drawableRes
    }

    private fun RemoteMessage.getContentIntent(context: Context): PendingIntent {
        // The "action" entry of the data map picks the target. A missing or unrecognised action
        // opens BumpingActivity.
        return when (this.data["action"]) {
            "openOrderStatus" -> {
                // The implicit intent is limited to this app's package. Every data entry is copied
                // into it as a string extra.
                val intent = Intent("de.obberix.cewefotowelt.openOrderStatus").also { i ->
                    i.setPackage(context.applicationContext.packageName)
                    i.addCategory(Intent.CATEGORY_DEFAULT)
                    data.forEach { (k, v) ->
                        i.putExtra(k, v)
                    }
                }
                // A time-based request code keeps each PendingIntent distinct, so the extras of
                // different messages do not overwrite each other. FLAG_ONE_SHOT allows only one
                // use.
                PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toInt(),
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            else -> {
                // Request code 0 with the same intent shares a single PendingIntent across
                // notifications.
                PendingIntent.getActivity(
                    context,
                    0,
                    BumpingActivity.startIntent(context),
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        LoggerFactory.getLogger(javaClass).debug("push token received")

        LoggerFactory.getLogger(javaClass).info("push token received")
        FirebasePushManager.setPushToken(this, token, null)
    }


}
