/*
 * Maps each supported action name to the procedure that carries it out. It checks a Bundle against
 * the keys and Serializable types that procedure declares before the procedure runs.
 */
package de.brilaro.cewe.applib.core.intents;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.core.intents.procedures.IntentProcedure;
import de.brilaro.cewe.applib.core.intents.procedures.ProcedureJumpTab;
import de.brilaro.cewe.applib.core.intents.procedures.ProcedureOrderId;

import java.io.Serializable;
import java.util.Map;

public enum IntentAction {
    JUMP_TO_TAB("tab_jump", new ProcedureJumpTab()),
    OPEN_ORDER_STATUS("openOrderStatus", new ProcedureOrderId());

    /**
     * Extra key under which the names of the actions to run are stored as a string array.
     */
    public static String INTENT_ACTION_KEYS = "intent_action_keys";

    private final String name;
    private final IntentProcedure actionProcedure;

    IntentAction(String name, IntentProcedure actionProcedure) {
        this.name = name;
        this.actionProcedure = actionProcedure;
    }


    public String getName() {
        return name;
    }

    public Map<String, Class<? extends Serializable>> getDataKeysWithType() {
        return actionProcedure.getNecessaryKeysWithType();
    }

    public void run(@NonNull Activity activity, Bundle intentExtras, boolean userInitaited) {
        actionProcedure.apply(activity, intentExtras, userInitaited);
    }

    /**
     * Returns false on the first required key that is missing, maps to null, or holds a value
     * whose class is neither the declared type nor a subtype of it; with no required keys it
     * returns true.
     */
    public boolean checkIntentExtras(@NonNull Bundle extras) {
        Map<String, Class<? extends Serializable>> necessaryKeysWithType = actionProcedure.getNecessaryKeysWithType();
        for (String key : necessaryKeysWithType.keySet()) {
            if (!extras.containsKey(key)) {
                return false;
            } else {
                Class<? extends Serializable> expectedClass = necessaryKeysWithType.get(key);
                Serializable serializable = extras.getSerializable(key);
                if (serializable == null || !expectedClass.isAssignableFrom(serializable.getClass())) {
                    return false;
                }
            }
        }
        return true;
    }
}
