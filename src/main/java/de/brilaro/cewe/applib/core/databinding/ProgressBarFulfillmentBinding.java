/*
 * Wraps the root of the progress_bar_fulfillment layout, whose top element is itself the
 * ProgressBar and which has no child ids to look up. inflate creates it detached and adds it to a
 * parent only when asked. bind rejects null and then casts the root to ProgressBar.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * The class ProgressBarFulfillmentBinding provides an easy access to view related resources for the layout
 * "progress_bar_fulfillment.xml".
 * There is a getter for the root view.
 */
@SuppressWarnings({"ALL", "unused"})
public final class ProgressBarFulfillmentBinding {
    // Returned by getRoot. Being the layout's own top element, it is the progress bar itself
    // rather than a child.
    private final ProgressBar rootView;

    private ProgressBarFulfillmentBinding(@NonNull ProgressBar rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public ProgressBar getRoot() {
        return rootView;
    }

    @NonNull
    public static ProgressBarFulfillmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and false flag, so no container layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ProgressBarFulfillmentBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflates without attaching. attachToParent true with a null parent makes addView throw
        // NullPointerException.
        View root = inflater.inflate(R.layout.progress_bar_fulfillment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProgressBarFulfillmentBinding bind(@NonNull View rootView) {
        // The NonNull annotation is not enforced at runtime, so this explicit check reports a null
        // root as NullPointerException with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Any non-null root that is not a ProgressBar fails this cast with ClassCastException.
        return new ProgressBarFulfillmentBinding((ProgressBar) rootView);
    }
}
