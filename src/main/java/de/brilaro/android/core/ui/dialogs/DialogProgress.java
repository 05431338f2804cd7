package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog showing the progress of a job.
 */
public interface DialogProgress extends Dialog<DialogProgress> {

    /** Between 0 and 1. */
    public void setProgress(Float progress);

    public void setIndeterminate(boolean indeterminate);

    /** Runs when the user cancels the dialog. */
    public void setListenerOnCanceled(Runnable onCanceled);
}
