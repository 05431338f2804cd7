/*
 * Declares the app's notification channel groups and channels as static data and converts them to
 * Android objects. The id lists groupNames and channelNames are used for membership checks.
 * NotificationSetup deletes system channels whose ids are not in channelNames. The messaging
 * service sends unknown channel ids to THE_VOID. The Channel objects are shared and mutable: setup
 * overwrites their importance with the values already on the device.
 */
package de.brilaro.cewe.applib.core.utils.push

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.StringRes

import de.brilaro.cewe.applib.core.R

object NotificationConfiguration {

    /**
     * Fallback channel for push messages that name no known channel. It is listed below with
     * IMPORTANCE_NONE.
     */
    const val THE_VOID = "void_channel"

    const val ORDER_PROCESS_GROUP_ID = "order_process_group"
    const val ORDER_PROCESS_INFO_CHANNEL_ID = "order_process_info"
    const val ORDER_PROCESS_ACTION_REQUIRED_CHANNEL_ID = "order_process_action"
    const val ORDER_STATUS_CHANNEL_ID = "order_status"
    const val PROJECT_STATUS_CHANNEL_ID = "project_status"

    /**
     * Only one group is defined. Channels join it through a groupId equal to its id.
     */
    @JvmStatic
    val groups = listOf(
        Group(
            ORDER_PROCESS_GROUP_ID,
            R.string.notification_group_order_process
        )
    )

    @JvmStatic
    val groupNames = groups.map { it.id }

    const val COMMERCIAL = "commercial"

    /**
     * Channels are created in this order. The importance values are defaults for a first install.
     * NotificationSetup replaces them with the importance of any existing channel that has the
     * same id.
     */
    @JvmStatic
    val channels = listOf(
        Channel(
            id = ORDER_PROCESS_INFO_CHANNEL_ID,
            name = R.string.notification_channel_order_process_info,
            importance = NotificationManager.IMPORTANCE_LOW,
            groupId = ORDER_PROCESS_GROUP_ID
        ),
        Channel(
            id = ORDER_PROCESS_ACTION_REQUIRED_CHANNEL_ID,
            name = R.string.notification_channel_order_process_action_required,
            importance = NotificationManager.IMPORTANCE_HIGH,
            groupId = ORDER_PROCESS_GROUP_ID
        ),
        Channel(
            id = ORDER_STATUS_CHANNEL_ID,
            name = R.string.notification_channel_order_status,
            importance = NotificationManager.IMPORTANCE_HIGH,
            description = R.string.notification_channel_order_status_description
        ),
        Channel(
            id = PROJECT_STATUS_CHANNEL_ID,
            name = R.string.notification_channel_project_status,
            importance = NotificationManager.IMPORTANCE_HIGH,
            description = R.string.notification_channel_project_status_description
        ),
        Channel(
            id = COMMERCIAL,
            name = R.string.push_notification_products,
            importance = NotificationManager.IMPORTANCE_HIGH,
            description = R.string.push_notification_info_only_informations
        ),
        Channel(
            id = THE_VOID,
            name = R.string.notification_channel_void,
            importance = NotificationManager.IMPORTANCE_NONE
        )
    )

    /**
     * Ids only; the service and setup code test membership against this list.
     */
    @JvmStatic
    val channelNames = channels.map { it.id }

    /**
     * Unlike Channel, a group's description is a literal string rather than a string resource.
     */
    class Group(
        val id: String,
        @StringRes
        val name: Int,
        val description: String? = null
    ) {
        fun toAndroidNotificationChannelGroup(context: Context): NotificationChannelGroup {
            return NotificationChannelGroup(id, context.getString(name)).also {
                // NotificationChannelGroup only has a description setter from API 28, so older
                // devices get the name only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.description = description
                }
            }
        }
    }

    /**
     * The importance field is var so that setup can copy in the value currently on the device.
     */
    class Channel(
        val id: String,
        @StringRes
        val name: Int,
        var importance: Int,
        // 0 means no description
        @StringRes
        val description: Int = 0,
        val groupId: String? = null
    ) {
        /**
         * NotificationChannel exists from API 26; NotificationSetup calls this only after its
         * version check.
         */
        fun toAndroidNotificationChannel(context: Context): NotificationChannel {
            return NotificationChannel(
                id,
                context.getString(name),
                importance
            )
                .also {
                    it.group = groupId
                    // A description of 0 becomes null, so the channel has no description.
                    it.description = description.takeIf { d -> d != 0 }?.let { d -> context.getString(d) }
                }
        }
    }
}
