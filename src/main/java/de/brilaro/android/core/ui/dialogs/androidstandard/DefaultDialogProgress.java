/*
 * Adds progress control to the base dialog by driving the bar its builder created and passed in.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.dialogs.DialogProgress;

/**
 * The progress dialog of the {@link DefaultDialogBuilderProgress}.
 */
public class DefaultDialogProgress extends AbsDefaultDialog<DialogProgress> implements DialogProgress {
    private final ProgressBar mBar;

    public DefaultDialogProgress(Context context, ProgressBar bar) {
        super(context);
        mBar = bar;
    }

    @Override
    public void setProgress(Float progress) {
        mBar.setIndeterminate(progress == null);
        if (progress != null) {
            // Clamps to 0..1 and scales by the bar's max: 0.4567 with max 1000 gives 456.7,
            // rounded to 457, and 1.5 gives 1000; null switches the bar to indeterminate and keeps
            // its last value.
            mBar.setProgress(Math.round(Math.max(0f, Math.min(1f, progress)) * mBar.getMax()));
        }
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        mBar.setIndeterminate(indeterminate);
    }

    @Override
    public void setListenerOnCanceled(Runnable onCanceled) {
        // Runs only on a cancel, through the base class's cancel listener.
        setOnCanceled(onCanceled);
    }
}
