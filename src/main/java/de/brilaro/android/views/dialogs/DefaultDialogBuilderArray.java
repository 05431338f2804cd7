package de.brilaro.android.views.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ContextContainer;

/**
 * The android builder of array (list) dialogs, handed to the DialogBuilderFactory by class; it
 * receives the context to build in like the other builders.
 */
public class DefaultDialogBuilderArray implements ContextContainer {
    private Context mContext;

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }
}
