package de.brilaro.cewe.applib.core.intents.procedures;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

/**
 * What an intent action does with the extras it arrives with.
 */
public interface IntentProcedure {

    void apply(Activity activity, Bundle bundle, Boolean proceed);

    /**
     * @return the extras the procedure needs, each with the type its value must have
     */
    Map<String, Class<? extends Serializable>> getNecessaryKeysWithType();
}
