package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

import java.util.concurrent.Future;

/**
 * Builds progress dialogs.
 */
public interface DialogBuilderProgress<DB extends DialogBuilderProgress> extends DialogBuilder<DB, DialogProgress> {

    /**
     * A ready-made dialog for the future: cancelling the dialog cancels the future.
     */
    public DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> future);

    public DB setTitle(TextRes title);

    public DB setMessage(TextRes message);

    public DB setIndeterminate(boolean indeterminate);

    public DB addButton(int buttontextRes, OnClickListener clickListener);
}
