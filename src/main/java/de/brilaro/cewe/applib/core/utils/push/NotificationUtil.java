package de.brilaro.cewe.applib.core.utils.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;

public class NotificationUtil {

    /**
     * Checks for android push settings. Defaults to the android app preferences, as they are superseded by channel specific settings.
     * @return true if already configured and allowed to show notifications on the OS side
     */
    public static boolean notificationsEnabledAndroidSide(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    public static boolean isPushPossible(Context ctx) throws InterruptedException {
        return TradingPartnerPushConfig.isPushEnabled(ctx) && notificationsEnabledAndroidSide(ctx);
    }

    /**
     * Opens either the specific notification channel if possible on this android level or if not available defaults to the common android app preferences.
     * @param ctx Context we can use to start the activity
     * @param channelId android channel identifier
     */
    public static void openEditableAndroidChannelOrAppNotificationSettings(Context ctx, String channelId) {
        // The channel screen is useless while the whole app is blocked, and channels do not exist
        // below O, so the app screen is opened in both cases.
        if (!notificationsEnabledAndroidSide(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openAndroidAppNotificationSettings(ctx);
        } else {
            openAndroidChannelNotificationSettings(ctx, channelId);
        }
    }

    /**
     * Opens the android notification preference of our app
     * @param ctx Context we can use to start the activity
     */
    public static void openAndroidAppNotificationSettings(Context ctx) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else {
            // Below O the settings screen reads the package and uid from these plain extras
            // instead of EXTRA_APP_PACKAGE.
            intent = new Intent()
                    .setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra("app_package", ctx.getPackageName())
                    .putExtra("app_uid", ctx.getApplicationInfo().uid);
        }
        ctx.startActivity(intent);
    }

    /**
     * Opens the android notification preference of the given channel if supported. Only available for Android O+
     * @param ctx Context we can use to start the activity
     * @param channelId android channel identifier
     */
    public static void openAndroidChannelNotificationSettings(Context ctx, String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        ctx.startActivity(intent);
    }

    public static boolean isChannelEnabled(Context ctx, String channelId) {
        // Only channels declared in NotificationConfiguration are accepted; any other id throws.
        if(!NotificationConfiguration.getChannelNames().contains(channelId)) {
            throw new RuntimeException("Not a declared channel: " + channelId);
        }
        if(!notificationsEnabledAndroidSide(ctx)) {
            return false;
        }
        // Below O there are no channels, so the app-level switch alone decides.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationChannel c = NotificationManagerCompat.from(ctx).getNotificationChannel(channelId);
        // The channel must already have been created; otherwise this throws with the given
        // message.
        Objects.requireNonNull(c,"setupNotificationChannels() has not been called.");
        // IMPORTANCE_NONE means the channel has been blocked.
        return c.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Changes the visibility of the given channel if registered with {@link NotificationConfiguration#setupNotificationChannels} yet. Allowed during runtime.
     * First checks if notifications are enabled on a Android global level and if true tries to change channel visibility.
     * @param ctx Context we can use for reference
     * @param channelId android channel identifier
     * @param newImportance new {@link android.app.NotificationManager} importance level
     * @return false if notifications are not enabled by the user (general android notification permission), otherwise true
     */
    @Deprecated // Use openEditableAndroidChannelOrAppNotificationSettings(Context, String)
    public static boolean changeChannelImportance(Context ctx, String channelId, int newImportance) {
        if(!NotificationConfiguration.getChannelNames().contains(channelId)) {
            throw new RuntimeException("Not a declared channel: " + channelId);
        }
        if(!notificationsEnabledAndroidSide(ctx)) {
            return false;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        NotificationChannel oldNotificationChannel = nm.getNotificationChannel(channelId);
        if (newImportance == oldNotificationChannel.getImportance()) {
            // good enough we have the importance we are searching for
            return true;
        } else if (oldNotificationChannel.getImportance() > newImportance) { // e.g. previous WARN now only INFO
            oldNotificationChannel.setImportance(newImportance);
            NotificationChannel renewedNotificationChannel = new NotificationChannel(oldNotificationChannel.getId(),
                    oldNotificationChannel.getName(),
                    newImportance);
            renewedNotificationChannel.setDescription(oldNotificationChannel.getDescription());
            nm.createNotificationChannel(renewedNotificationChannel);
            return true;
        } else {
            // Android ignores a raised importance on an existing channel, so the channel is
            // deleted and created again.
            nm.deleteNotificationChannel(channelId);
            oldNotificationChannel.setImportance(newImportance);
            nm.createNotificationChannel(oldNotificationChannel);
            return true;
        }
    }

}
