package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

import java.util.concurrent.Future;

/**
 * Builds progress dialogs.
 */
public interface DialogBuilderProgress extends DialogBuilder<DialogBuilderProgress, DialogProgress> {

    /**
     * A ready-made dialog for the future: cancelling the dialog cancels the future.
     */
    public DialogProgress createProgressDialog(TextRes title, TextRes message, Future<?> future);

    public DialogBuilderProgress setTitle(TextRes title);

    public DialogBuilderProgress setMessage(TextRes message);

    public DialogBuilderProgress setIndeterminate(boolean indeterminate);

    public DialogBuilderProgress addButton(int buttontextRes, OnClickListener clickListener);
}
