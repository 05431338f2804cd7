/*
 * Writes actions into an Intent and reads them back out. enrichIntentWithAction stores each action
 * whose data is complete and well typed as extras, plus a list of action names. handleIntent reads
 * that list back, checks each named action's extras and runs the actions in list order.
 */
package de.brilaro.cewe.applib.core.intents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class UtilIntent {

    public static void handleIntent(@NonNull Activity activity, @NonNull Intent intent, boolean fromAppStart) {
        if (intent.hasExtra(IntentAction.INTENT_ACTION_KEYS)) {
            Bundle extras = intent.getExtras();
            String[] actionNames = extras.getStringArray(IntentAction.INTENT_ACTION_KEYS);
            IntentAction[] intentEnumValues = IntentAction.values();
            // Names with no matching action are skipped silently; a name listed twice runs twice.
            for (String actionName : actionNames) {
                for (IntentAction intentAction : intentEnumValues) {
                    if (intentAction.getName().equals(actionName)) {
                        if (intentAction.checkIntentExtras(extras)) {
                            intentAction.run(activity, extras, fromAppStart);
                            // Stops the search for this name once its action has run.
                            break;
                        } else {
                            logMalformedIntentExtrasToCrashlytics(extras);
                            LoggerFactory.getLogger(UtilIntent.class.getName()).warn(String.format("IntentExtras did not match for action '%s'", intentAction.getName()));
                        }
                    }
                }
            }
        }
    }

    private static void logMalformedIntentExtrasToCrashlytics(Bundle extras) {
        // Records a non-fatal exception holding the extras' text, with the current thread's stack
        // in place of the constructor's.
        Exception crashlyticsException = new Exception(String.format("Got a malformed intentaction\n %s", extras.toString()));
        crashlyticsException.setStackTrace(Thread.currentThread().getStackTrace());
        FirebaseCrashlytics.getInstance().recordException(crashlyticsException);
    }

    public static void enrichIntentWithAction(Intent intent, List<IntentAction> intentActions, Map<String, Serializable> actionDataToPut) {

        Set<String> dataKeys = actionDataToPut.keySet();
        List<String> passedActionNames = new ArrayList<>();
        Map<String, Class<? extends Serializable>> necessaryKeysWithType;
        for (IntentAction intentAction : intentActions) {
            necessaryKeysWithType = intentAction.getDataKeysWithType();
            // An action with a missing key is logged and left out; one with a wrong value type is
            // left out without a log.
            if (dataKeys.containsAll(necessaryKeysWithType.keySet())) {
                boolean matchedDataTypes = true;
                for (String key : necessaryKeysWithType.keySet()) {
                    if (!necessaryKeysWithType.get(key).isAssignableFrom(actionDataToPut.get(key).getClass())) {
                        matchedDataTypes = false;
                    }
                }
                if (matchedDataTypes) {
                    for (String key : necessaryKeysWithType.keySet()) {
                        // Keys shared by several actions take the same map value, so writing them
                        // again changes nothing.
                        intent.putExtra(key, actionDataToPut.get(key));
                    }
                    passedActionNames.add(intentAction.getName());
                }
            } else {
                LoggerFactory.getLogger(UtilIntent.class.getName()).warn(String.format("Failed to get all data necessary for action '%s'", intentAction.getName()));
            }
        }

        // The name list is written only if some action passed, so handleIntent ignores an intent
        // where none did; names keep the order of intentActions, which is the order they later
        // run.
        if (!passedActionNames.isEmpty()) {
            String[] actionNames = new String[passedActionNames.size()];
            intent.putExtra(IntentAction.INTENT_ACTION_KEYS, passedActionNames.toArray(actionNames));
        }
    }



}
