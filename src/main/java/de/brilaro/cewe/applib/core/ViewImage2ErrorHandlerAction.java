/*
 * Shows a message dialog when the user taps an image that failed to load. The dialog has one OK
 * button that just dismisses it.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.lang.Objects;

import std.Err;

public class ViewImage2ErrorHandlerAction implements ViewImage2.ErrorHandlerAction {

    protected ViewImage2.ErrorHandlerAction m_Chain;

    public ViewImage2ErrorHandlerAction(ViewImage2.ErrorHandlerAction chain) {
        m_Chain = chain;
    }

    @Override
    public void onClickedError(Context ctx, Err error, ISourceNameProvider imageSource, Runnable retry) {
        // An error whose exception trace contains an OutOfMemoryError gets the out-of-memory
        // message; every other error gets the generic decoding-error message.
        if (Objects.traceContains(error.asException(), OutOfMemoryError.class)) {
            Dlg.buildMessage(ctx).setMessage(R.string.out_of_memory).addButtonOk(dialog -> {
                dialog.dismiss();
            }).create().show();
        } else {
            Dlg.buildMessage(ctx).setMessage(R.string.error_decoding_image).addButtonOk(dialog -> {
                dialog.dismiss();
            }).create().show();
        }
    }
}
