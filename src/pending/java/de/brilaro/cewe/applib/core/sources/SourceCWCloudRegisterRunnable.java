/*
 * Holds seven arguments in public final fields and, when run, passes them in the same order to
 * SourceCWCloud._lambda$register$33. The object only stores the references; which thread runs it
 * is up to the caller.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpRegister;
import de.brilaro.core.concurrent.SettableFuture;

/**
 * Runs the registration step of {@link SourceCWCloud} with the captured arguments.
 */
public final class SourceCWCloudRegisterRunnable implements Runnable {
    /**
     * The fields are assigned once in the constructor and passed unchanged on every run.
     */
    public final Context context;
    public final SettableFuture future;
    public final SourceCWCloud.CmpLoginCreator loginCreator;
    public final ViewCmpRegister registerView;
    public final Dialog dialog;
    public final Runnable runnable;
    public final SourceCWCloud.AuthOptions options;

    public SourceCWCloudRegisterRunnable(Context context, SettableFuture future,
            SourceCWCloud.CmpLoginCreator loginCreator, ViewCmpRegister registerView, Dialog dialog,
            Runnable runnable, SourceCWCloud.AuthOptions options) {
        this.context = context;
        this.future = future;
        this.loginCreator = loginCreator;
        this.registerView = registerView;
        this.dialog = dialog;
        this.runnable = runnable;
        this.options = options;
    }

    @Override
    public final void run() {
        // Each call to run repeats the same call with the same references.
        SourceCWCloud._lambda$register$33(context, future, loginCreator, registerView, dialog, runnable, options);
    }
}
