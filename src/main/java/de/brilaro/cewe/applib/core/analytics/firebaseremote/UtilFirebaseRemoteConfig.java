/*
 * Reads Firebase Remote Config values as RemoteValue constants, with a fallback kept in default
 * SharedPreferences under each setting's key plus _default. fetchRemoteConfig resets the config,
 * registers the stored or built-in defaults, then fetches and activates. On completion it stores
 * each received value that parses and is allowed as the new local default, so the last good remote
 * value carries over to later runs. getValue prefers the live remote string, then the stored
 * default, then the enum default, and isSetting wraps it with checks on the queried value.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilFirebaseRemoteConfig {

    private static final String _default_key_extension = "_default";

    public static void fetchRemoteConfig(Context c) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.reset();

        HashMap<String, Object> defaults = new HashMap<>();
        for (RemoteSetting setting : RemoteSetting.values()) {
            // Each default is the stored _default preference when present and valid, otherwise the
            // setting's built-in default.
            defaults.put(setting.getId(), getDefaultValue(c, setting).getId());
        }

        // The returned task is not awaited before the fetch starts.
        remoteConfig.setDefaultsAsync(defaults);

        Task<Boolean> fetchTask = remoteConfig.fetchAndActivate();
        // The listener runs whether or not the fetch succeeded; only the success flag is logged,
        // and the values read below are whatever the config returns at that point.
        fetchTask.addOnCompleteListener((task -> {
            Logger logger = LoggerFactory.getLogger(UtilFirebaseRemoteConfig.class);
            logger.info("Remote config updated");
            logger.info("Fetching successful? : " + task.isSuccessful());

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
            for (RemoteSetting remoteSetting : RemoteSetting.values()) {
                logger.info(remoteSetting.name() + ": Received: " + remoteConfig.getString(remoteSetting.getId()));
                logger.info("-> getValue will return: " + getValue(c, remoteSetting));

                try {
                    RemoteValue value = RemoteValue.fromId(remoteConfig.getString(remoteSetting.getId()));
                    // A value that parses but is not allowed for this setting, such as true for
                    // RATING_PLACEMENT, is not stored.
                    if (remoteSetting.getPossibleValues().contains(value)) {
                        edit.putString(remoteSetting.getId() + _default_key_extension, remoteConfig.getString(remoteSetting.getId()));
                    }
                } catch (UnknownEnumValueException e) {
                    logger.error(e.getMessage());
                    // does nothing further because the overall setting will be second default to setting.getDefaultValue here anyways
                }
            }

            edit.apply();
        }));
    }

    @Deprecated
    public static RemoteValue getValue(Context c, RemoteSetting setting) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        try {
            // A remote string that is unknown, or known but not among the setting's possible
            // values, falls through to the stored default.
            RemoteValue result = RemoteValue.fromId(remoteConfig.getString(setting.getId()));

            if(setting.getPossibleValues().contains(result)) {
                return result;
            }

        } catch (UnknownEnumValueException e) {
            LoggerFactory.getLogger(UtilFirebaseRemoteConfig.class).error(e.getMessage());
        }
        return getDefaultValue(c, setting);
    }

    private static RemoteValue getDefaultValue(Context c, RemoteSetting setting) {
        try {
            // Looks up the key plus _default, using the built-in id when the key is absent. For
            // DEFAULT_PHOTOBOOK that reads default_photobook_default, or gives a4_landscape when
            // it is missing.
            return RemoteValue.fromId(PreferenceManager.getDefaultSharedPreferences(c).getString(setting.getId() + _default_key_extension, setting.getDefaultValue().getId()));
        } catch (UnknownEnumValueException e) {
            // getString returned some string that does not correspond to a RemoteValue
            // something went terribly wrong => reset default preference and return a reasonable default
            PreferenceManager.getDefaultSharedPreferences(c).edit().putString(setting.getId() + _default_key_extension, null).apply();
            // putString with null deletes the key, so the bad stored string is gone and later
            // calls fall back to the built-in default directly.
            return setting.getDefaultValue();
        }
    }

    public static void removeStoredDefaults(Context c) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
        for (RemoteSetting setting : RemoteSetting.values()) {
            // Null removes each stored default, so values fall back to the built-in defaults until
            // the next fetch stores new ones.
            edit.putString(setting.getId() + _default_key_extension, null);
        }
        edit.apply();
    }

    /**
     * Safest way to check the current remote config, also note all values of {@link RemoteValue} can occur in possible values
     */
    public static boolean isSetting(Context c, RemoteSetting setting, RemoteValue value) {
        List<RemoteValue> possibleValues = setting.getPossibleValues();
        // Both checks throw unchecked exceptions, so querying a value outside the setting's list
        // fails at once instead of returning false; isSetting(c, RATING_PLACEMENT, TRUE) throws.
        if (possibleValues.size() == 0) {
            throw new RuntimeException("No possible values specified");
        }
        if (!possibleValues.contains(value)) {
            throw new RuntimeException("Value to test for is not defined as a possible value");
        }

        return value.equals(getValue(c, setting));
    }
}
