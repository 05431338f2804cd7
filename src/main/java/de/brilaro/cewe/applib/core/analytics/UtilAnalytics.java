/*
 * Sends an app checkpoint action to the analytics backend and remembers it in a map persisted
 * under "ActionProperties" through UtilJKVC. A missing or true entry lets the action through, and
 * the entry is then written as false. A false entry skips it, so a checkpoint normally fires only
 * the first time. Example: first call for X finds no entry, sends it and saves X=false; the second
 * call returns early.
 */
package de.brilaro.cewe.applib.core.analytics;

import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class UtilAnalytics {
    public static void sendActionIfNeeded(AbsAnalyticsCewe analyticsCewe, AppCheckpointAction action) {
        try {
            // get() waits for the stored map. The cast is unchecked, so the stored value must
            // really be a Map<String, Boolean>.
            Map<String, Boolean> actionProperties = (Map<String, Boolean>) UtilJKVC.getInstance().loadDataPersistent("ActionProperties", UtilAnalytics.class).get();
            if (actionProperties != null) {
                Boolean aBoolean = actionProperties.get(action.name());
                if (aBoolean != null && !aBoolean) {
                    return;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            LoggerFactory.getLogger(UtilAnalytics.class).error("Could not load action properties", e);
        }
        analyticsCewe.eventVisitedCheckpoints(action);
        saveActionProperties(action);
    }

    private static void saveActionProperties(AppCheckpointAction action) {
        try {
            // The map is loaded again rather than passed in. If this load fails nothing is saved,
            // so the same action is sent again next time.
            Map<String, Boolean> actionProperties = (Map<String, Boolean>) UtilJKVC.getInstance().loadDataPersistent("ActionProperties", UtilAnalytics.class).get();
            if (actionProperties == null) {
                actionProperties = new HashMap<>();
            }
            actionProperties.put(action.name(), false);
            UtilJKVC.getInstance().saveDataPersistent("ActionProperties", UtilAnalytics.class, actionProperties);
        } catch (InterruptedException | ExecutionException e) {
            LoggerFactory.getLogger(UtilAnalytics.class).error("Could not save action properties", e);
        }
    }
}
