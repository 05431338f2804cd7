/*
 * Registers the configured channel groups and channels with the system on Android O and later. It
 * runs again only when the locale tags change, which re-localises the channel names. Stale
 * channels are deleted first. The remaining channels' importance is then copied into the shared
 * configuration, and only after that are the groups and channels created. The groups come first so
 * that channels can reference their group ids.
 */
package de.brilaro.cewe.applib.core.utils.push

import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

object NotificationSetup {
    @JvmStatic
    fun getNotificationManager(context: Context) =
        checkNotNull(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Process-wide cache of the locale tags last used for setup. Null at start, so the first call
     * always runs.
     */
    private var setupLanguageTags: String? = null;

    @JvmStatic
    fun setupNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val currentLanguageTags =
            context.resources.configuration.locales.toLanguageTags()
        // For example, a second call while the tags are still "de-DE" returns without touching the
        // system.
        if (setupLanguageTags == currentLanguageTags) return
        setupLanguageTags = currentLanguageTags

        val compat = NotificationManagerCompat.from(context)

        compat.notificationChannels
            .mapNotNull { channel ->
                channel.takeIf {
                    // Channels from earlier app versions whose ids are no longer configured are
                    // removed.
                    it.id !in NotificationConfiguration.channelNames
                }
            }
            .forEach {
                compat.deleteNotificationChannel(it.id)
            }

        // Preserve the existing notification channel importance.
        val oldChannels = compat.notificationChannels
        NotificationConfiguration.channels.forEach { channel ->
            oldChannels.forEach {
                if (it.id == channel.id) {
                    // Writes the current importance of the existing channel into the shared
                    // Channel object, so recreating the channel keeps that importance.
                    channel.importance = it.importance
                }
            }
        }

        compat.createNotificationChannelGroups(
            NotificationConfiguration.groups.map {
                it.toAndroidNotificationChannelGroup(
                    context
                )
            }
        )

        // Creating a channel whose id already exists updates its name and description to the
        // current locale.
        compat.createNotificationChannels(
            NotificationConfiguration.channels
                .map { it.toAndroidNotificationChannel(context) }
        )
    }
}
