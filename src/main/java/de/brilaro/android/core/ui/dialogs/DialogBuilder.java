package de.brilaro.android.core.ui.dialogs;

/**
 * Common part of the dialog builders: DB is the concrete builder, D the dialog it creates.
 */
public interface DialogBuilder<DB extends DialogBuilder, D extends Dialog> {

    /**
     * What happens to the activity's orientation, locked while the dialog shows, once it is dismissed.
     */
    enum FreezeOrientationStrategy {
        /** the orientation stays locked */
        KEEP_LOCKED,
        /** the orientation follows the user again */
        RESET_TO_USER
    }


    public DB setCancelable(boolean cancelable);

    public DB setOnDismissListener(Dialog.ListenerOnDismiss<D> lD);

    public D create();
}
