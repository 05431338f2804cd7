/*
 * Gives typed access to the selection_bar_action layout, whose root is itself the TextView, so no
 * lookup by ID is needed. The inflate overloads feed bind, which can also wrap a view inflated
 * elsewhere.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#selection_bar_action}
 * without the need to find each view by ID.
 */
public final class SelectionBarActionBinding {
    private final TextView rootView;

    public final TextView title;

    private SelectionBarActionBinding(TextView rootView, TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    public TextView getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SelectionBarActionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is passed only so the root gets layout parameters from it. Attaching is left to
     * addView, so parent must be non-null when attachToParent is true.
     */
    public static SelectionBarActionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.selection_bar_action, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SelectionBarActionBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");

        // The cast throws ClassCastException if the root isn't a TextView.
        TextView textView = (TextView) rootView;

        return new SelectionBarActionBinding(textView, textView);
    }
}
