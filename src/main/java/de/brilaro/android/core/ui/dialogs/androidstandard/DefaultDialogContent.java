/*
 * Binds AbsDefaultDialog to DialogContent, so listeners and chained calls get the dialog as that
 * type.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.DialogContent;

/**
 * The dialog of the {@link DefaultDialogBuilderContent}.
 */
public class DefaultDialogContent extends AbsDefaultDialog<DialogContent> implements DialogContent {

    public DefaultDialogContent(Context context) {
        super(context);
    }
}
