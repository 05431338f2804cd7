package de.brilaro.android.core.ui.dialogs;

import std.Err;

/**
 * Builds the dialog that tells the user about an error, optionally offering to run the failed
 * action again.
 */
public interface DialogBuilderError {

    /**
     * Runs when the error dialog closes; dsFixed tells whether the failed action was run again.
     */
    public interface RunClose {
        void run(boolean dsFixed);
    }

    public DialogBuilderError setErr(Err<?> err);

    public DialogBuilderError setThrowable(Throwable throwable);

    /** A text shown instead of the error's own message. */
    public DialogBuilderError setMessage(String message);

    public DialogBuilderError setRunAgain(Runnable runAgain);

    public DialogBuilderError setRunClose(RunClose runClose);

    /** Whether errors without a specific handling still show a dialog. */
    public DialogBuilderError setEnableCatchAllDialog(boolean enable);

    /** The dialog, or null when nothing is to be shown. */
    public Dialog create();
}
