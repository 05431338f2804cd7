/*
 * Decides whether a newer app build is offered. It fetches a JSON rule document in the background
 * and compares its target version code with the installed one. Rules are tried in order: for the
 * first rule whose "using" object matches this device, its selectors are tried in order, and the
 * first matching selector's minVersion is the target. Failing to read the installed version, walk
 * the rules or parse minVersion yields 0, so only a fetch error becomes an error result. Otherwise
 * the result is true exactly when the target exceeds the installed code.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.store_version_check;

import android.app.Activity;
import android.os.Build;

import de.brilaro.cewe.applib.core.utils.UtilHttp;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class StoreVersionCheck {

    private static StoreVersionCheck mInstance;
    /**
     * Must equal the document's "version" field, or getVersion ignores every rule and returns 0.
     */
    final static int API_VERSION = 1;

    public static StoreVersionCheck getInstance() {
        if (mInstance == null) {
            mInstance = new StoreVersionCheck();
        }
        return mInstance;
    }

    public static Task<Boolean> checkForNewVersion(final Activity a, final String url) {
        // Runs on a background executor; a fetch error is passed on unchanged as the task's error.
        return Task.create(Exec.inBackground(), () -> {
            final Result<JSONObject, DSErr> res = StoreVersionCheck.getInstance().getCheckJSON(url);
            if (res.hasErr()) {
                return Result.err(res.getErr());
            }
            int versionCode = 0;
            try {
                // If package info cannot be read, versionCode stays 0, so any positive target
                // reports a new version.
                versionCode = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
            } catch (final Exception e) {
                LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting package info!", e);
            }
            return StoreVersionCheck.getInstance().isNewVersionAvailable(res.get(), a, versionCode);
        });
    }

    Result<JSONObject, DSErr> getCheckJSON(final String url) {
        return UtilHttp.getCheckJSON(url);
    }

    Result<Boolean, DSErr> isNewVersionAvailable(final JSONObject json, final Activity a, int versionCode) {
        boolean result = false;
        int targetVersionCode = 0;
        try {
            // Any exception thrown while walking the rules is caught here and leaves the target at
            // 0, which never reports a new version.
            targetVersionCode = getVersion(json, a);
        } catch(final Exception e) {
            LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting version!", e);
        }


        // Strictly greater: a target of 120 against an installed 120 gives false, and 121 gives
        // true.
        if(targetVersionCode>versionCode) {
            result = true;
        }
        return Result.ok(result);
    }

    /**
     * Walks through all rules and their selectors to get the target version if applicable (else returns 0)
     *
     * @param json The JSON Data
     * @param a    The Activity, used to collect information for selectors
     * @return The target version of the first applicable selector or 0
     */
    protected int getVersion(JSONObject json, Activity a) {
        // optInt gives 0 for a missing field, which does not equal API_VERSION 1.
        if (API_VERSION != json.optInt("version")) {
            return 0;
        }
        final Map<String, String> systemProperties = collectSystemProperties(a);
        final JSONArray rules = json.getJSONArray("rules");
        for (int ruleIndex = 0; ruleIndex < rules.length(); ruleIndex++) {
            final JSONObject rule = rules.getJSONObject(ruleIndex);
            final JSONObject using = rule.getJSONObject("using");
            final JSONArray selectors = rule.getJSONArray("selector");
            // A rule whose "using" block does not match is skipped entirely, even if one of its
            // selectors would match.
            if (applies(systemProperties, using)) {
                for (int selectorIndex = 0; selectorIndex < selectors.length(); selectorIndex++) {
                    final JSONObject selector = selectors.getJSONObject(selectorIndex);
                    if (applies(systemProperties, selector)) {
                        int targetVersion = getTargetVersionFromSelector(selector);
                        LoggerFactory.getLogger(StoreVersionCheck.class).info("Target-Version: " + targetVersion);
                        return getTargetVersionFromSelector(selector);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * A minVersion that is not a decimal integer, such as "1.2", is logged and gives 0.
     */
    private int getTargetVersionFromSelector(final JSONObject o) {
        int result = 0;
        try {
            final String versionString = o.optString("minVersion");
            if (versionString != null) {
                result = Integer.valueOf(versionString);
            }
        } catch (final NumberFormatException e) {
            LoggerFactory.getLogger(StoreVersionCheck.class).error("Error getting selector version!", e);
        }
        return result;
    }

    /**
     * These five keys are all a rule or selector can match; apiVersion is the SDK level as text,
     * such as "29". A JSON key outside this set with a non-empty value makes the match fail,
     * unless the key is minVersion.
     */
    protected Map<String, String> collectSystemProperties(Activity a) {
        final Map<String, String> result = new HashMap<>();
        result.put("os", "android");
        result.put("id", a.getPackageName());
        result.put("device", android.os.Build.MODEL);
        result.put("apiVersion", Build.VERSION.SDK_INT + "");
        result.put("cpuAbi", android.os.Build.CPU_ABI);
        return result;
    }

    /**
     * An object matches when each non-empty value it gives equals this device's value for the same
     * key, while empty or absent values act as wildcards. For example,
     * {"os":"android","apiVersion":"28"} fails on SDK 29, and {"os":"android","device":""}
     * matches. The first loop checks the device's keys and the second rejects JSON keys the device
     * lacks.
     */
    private boolean applies(Map<String, String> systemProperties, JSONObject otherSystemProperties) {
        boolean result = true;
        for (final Map.Entry<String, String> e : systemProperties.entrySet()) {
            final String systemVal = e.getValue();
            String otherSystemVal = otherSystemProperties.optString(e.getKey());
            if (!otherSystemVal.isEmpty()) {
                if (!systemVal.equals(otherSystemVal)) {
                    result = false;
                }
            }
        }
        // Only String keys are checked, and minVersion is skipped because it holds the selector's
        // result, not a condition.
        for (final Object o : otherSystemProperties.keySet()) {
            if (o instanceof String) {
                String key = (String) o;
                if(key.equals("minVersion")) {
                    continue;
                }
                String systemVal = systemProperties.get(key);
                String otherSystemVal = otherSystemProperties.optString(key);
                if (!otherSystemVal.isEmpty()) {
                    if (systemVal == null || !systemVal.equals(otherSystemVal)) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}
