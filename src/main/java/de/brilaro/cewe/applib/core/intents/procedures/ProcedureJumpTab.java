package de.brilaro.cewe.applib.core.intents.procedures;

import android.app.Activity;
import android.os.Bundle;

import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**<p>
 *  This {@link IntentProcedure} lets the app start in a given tab.
 *  </p>
 *
 *  <p>
 *      Use {@link #TARGET_TAB_KEY} as the key for your bundle, with an int value naming the tab.
 *  </p>
 *
 */

public class ProcedureJumpTab implements IntentProcedure
{
    public static String TARGET_TAB_KEY = "target_tab";

    /**
     * Stores the tab only when proceed is true; a missing key reads as tab 0, because
     * Bundle.getInt defaults to 0.
     */
    @Override
    public void apply(Activity activity, Bundle bundle, Boolean proceed)
    {
        if(proceed)
        {
            UtilStartscreenNew.saveActiveTab(activity,bundle.getInt(TARGET_TAB_KEY));
        }
    }

    /**
     * Declares that TARGET_TAB_KEY must carry an Integer.
     */
    @Override
    public Map<String, Class<? extends Serializable>> getNecessaryKeysWithType()
    {
        Map<String, Class<? extends Serializable>> map = new HashMap<>();
        map.put(TARGET_TAB_KEY, Integer.class);
        return map;
    }
}
