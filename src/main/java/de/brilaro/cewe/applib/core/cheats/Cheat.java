package de.brilaro.cewe.applib.core.cheats;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A cheat code the user can switch on by an app link and off again in the settings. Subclasses
 * need a public no-argument constructor: active cheats are stored by class name.
 */
public abstract class Cheat {

    public abstract void applyCheat(@NonNull Context applicationContext) throws Exception;

    public abstract void revertCheat(@NonNull Context applicationContext) throws Exception;

    public abstract boolean isCheatActive(Context applicationContext);

    /**
     * @return the string resource of the cheat's title
     */
    public abstract int getTitleResource(Context context);

    /**
     * @return the string resource of the text that explains the cheat
     */
    public abstract int getInfoResource(Context context);

    /**
     * @return the code the link must carry
     */
    public abstract String getCheatCode(Context context);
}
