package de.brilaro.android.core.ui.dialogs;

import std.Err;

/**
 * Builds the dialog that tells the user about an error, optionally offering to run the failed
 * action again.
 */
public interface DialogBuilderError<DB extends DialogBuilderError> {

    /**
     * Runs when the error dialog closes; dsFixed tells whether the failed action was run again.
     */
    public interface RunClose {
        void run(boolean dsFixed);
    }

    public DB setErr(Err<?> err);

    public DB setThrowable(Throwable throwable);

    public DB setRunAgain(Runnable runAgain);

    public DB setRunClose(RunClose runClose);

    /** Whether errors without a specific handling still show a dialog. */
    public DB setEnableCatchAllDialog(boolean enable);

    /** The dialog, or null when nothing is to be shown. */
    public Dialog create();
}
