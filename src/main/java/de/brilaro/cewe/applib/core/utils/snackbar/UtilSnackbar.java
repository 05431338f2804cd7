package de.brilaro.cewe.applib.core.utils.snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.utils.UtilsAndroid;

public class UtilSnackbar {

    /**
     * Shows a message at the bottom of the window that holds the view.
     *
     * @param duration how long it shows in milliseconds, or one of Snackbar's lengths (-2: until
     *                 dismissed)
     */
    public static SnackbarContentLayout make(View view, String text, int duration) {
        // a view no longer shown (the user went back): the window's content holds the message
        if (!view.isAttachedToWindow()) {
            view = UtilsAndroid.contextToActivity(view.getContext()).findViewById(android.R.id.content);
        }
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
        return new SnackbarContentLayout(snackbar);
    }
}
