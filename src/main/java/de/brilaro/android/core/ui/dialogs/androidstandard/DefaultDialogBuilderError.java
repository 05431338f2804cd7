/*
 * Turns an error into a message dialog by building a DefaultDialogBuilderMessage on the same
 * context. The fields are set through chained setters after onCreate supplies the context.
 * createDefault picks the text, adds a retry button when a run-again action exists and a close
 * button in every case, and tells the close callback whether retry was chosen.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;

import std.Err;

/**
 * Shows an error as a message dialog: the error's message, a retry button when the action can
 * be run again, and a close button.
 */
public class DefaultDialogBuilderError implements DialogBuilderError, ContextContainer {
    protected Context mContext;
    protected Err<?> mErr;
    protected Throwable mThrowable;
    protected Runnable mRunAgain;
    protected RunClose mRunClose;
    /**
     * When false, create returns null instead of a dialog, so callers must handle null.
     */
    protected boolean mEnableCatchAllDialog = true;
    protected String mMessage;

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public DefaultDialogBuilderError setErr(Err<?> err) {
        mErr = err;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setThrowable(Throwable throwable) {
        mThrowable = throwable;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setMessage(String message) {
        mMessage = message;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setRunAgain(Runnable runAgain) {
        mRunAgain = runAgain;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setRunClose(RunClose runClose) {
        mRunClose = runClose;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setEnableCatchAllDialog(boolean enable) {
        mEnableCatchAllDialog = enable;
        return this;
    }

    @Override
    public Dialog create() {
        return createDefault();
    }

    protected Dialog createDefault() {
        if (!mEnableCatchAllDialog) {
            return null;
        }
        DefaultDialogBuilderMessage b = new DefaultDialogBuilderMessage();
        b.onCreate(mContext);
        // A one-element array lets the click lambda change a flag that the dismiss lambda reads
        // later.
        final boolean[] ranAgain = {false};
        // Precedence: an explicit message, then the Err's message, then the throwable's, otherwise
        // an empty text.
        String text = mMessage != null ? mMessage : mErr != null ? String.valueOf(mErr.getMessage()) : mThrowable != null ? String.valueOf(mThrowable.getMessage()) : "";
        DialogBuilderMessage m = b.setTitle(R.string.say_error).setMessage(text);
        if (mRunAgain != null) {
            m.addButton(R.string.retry, dlg -> {
                // Set before dismiss so the close callback, fired by that dismissal, gets true;
                // the close button and a cancel leave it false.
                ranAgain[0] = true;
                dlg.dismiss();
                mRunAgain.run();
            });
        }
        m.addButtonClose(Dialog::dismiss);
        // Fires on every dismissal of the built dialog, cancels included.
        b.setOnDismissListener((Dialog.ListenerOnDismiss<DialogMessage>) (dlg, canceled) -> {
            if (mRunClose != null) {
                mRunClose.run(ranAgain[0]);
            }
        });
        return b.create();
    }
}
