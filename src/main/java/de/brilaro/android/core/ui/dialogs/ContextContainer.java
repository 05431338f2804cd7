package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * A builder created by the {@link DialogBuilderFactory} that receives the context to build in.
 */
public interface ContextContainer {
    void onCreate(Context context);
}
