/*
 * Binds AbsDefaultDialog to DialogMessage, so dismiss listeners and chained show and dismiss calls
 * get the dialog as that type.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogMessage;

/**
 * The message dialog of the {@link DefaultDialogBuilderMessage}.
 */
public class DefaultDialogMessage extends AbsDefaultDialog<DialogMessage> implements DialogMessage {

    public DefaultDialogMessage(Context context) {
        super(context);
    }
}
