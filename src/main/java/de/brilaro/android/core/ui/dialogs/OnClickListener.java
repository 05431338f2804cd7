package de.brilaro.android.core.ui.dialogs;

/**
 * Click on a dialog button; the dialog stays shown unless the listener dismisses it.
 */
public interface OnClickListener {
    void onClick(Dialog dialog);
}
