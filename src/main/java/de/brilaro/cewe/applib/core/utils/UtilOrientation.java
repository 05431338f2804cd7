/*
 * Forwards landscape checks to the core library's utility of the same name.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.UIController;

public class UtilOrientation {

    public static boolean isDeviceInLandscapeMode(Context context) {
        return de.brilaro.android.core.utils.UtilOrientation.isDeviceInLandscapeMode(context);
    }

    @Deprecated
    public static boolean isDeviceInLandscapeMode(UIController aUIController) {
        return de.brilaro.android.core.utils.UtilOrientation.isDeviceInLandscapeMode(aUIController.getContext());
    }
}
