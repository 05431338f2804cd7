package de.brilaro.cewe.applib.core.utils.snackbar;

import android.view.View;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

/**
 * A snackbar on screen: its message, an optional action, and dismissing it.
 */
public class SnackbarContentLayout {
    private final Snackbar mSnackbar;

    SnackbarContentLayout(Snackbar snackbar) {
        mSnackbar = snackbar;
    }

    /**
     * Adds an action button; a click runs the listener and closes the snackbar.
     */
    public SnackbarContentLayout setAction(@StringRes int text, View.OnClickListener listener) {
        mSnackbar.setAction(text, listener);
        return this;
    }

    public void dismiss() {
        mSnackbar.dismiss();
    }
}
