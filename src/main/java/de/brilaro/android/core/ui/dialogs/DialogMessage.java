package de.brilaro.android.core.ui.dialogs;

import android.content.DialogInterface;

/**
 * A dialog with a title, a message and buttons.
 */
public interface DialogMessage extends Dialog<DialogMessage> {

    public void cancel();

    public void setOnDismissListener(DialogInterface.OnDismissListener listener);
}
