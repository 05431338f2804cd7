package de.brilaro.android.core.ui.dialogs;

/**
 * Common part of the dialog builders: DB is the concrete builder, D the dialog it creates.
 */
public interface DialogBuilder<DB extends DialogBuilder, D extends Dialog> {

    public DB setCancelable(boolean cancelable);

    public DB setOnDismissListener(Dialog.ListenerOnDismiss<D> lD);

    public D create();
}
