package de.brilaro.android.core.ui.dialogs;

import de.brilaro.core.lang.ProgressCallback;

/**
 * A progress receiver that also shows a text to the user.
 */
public interface ProgressWithTextCallback extends ProgressCallback<Float> {
    void setText(CharSequence text);
}
