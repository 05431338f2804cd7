/*
 * Gives typed access to the simple_txt layout, whose only view is its TextView root, so the
 * binding holds that root and nothing else. The inflate overloads end in bind.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#simple_txt}
 * without the need to find each view by ID.
 */
public final class SimpleTxtBinding {
    private final TextView rootView;

    private SimpleTxtBinding(TextView rootView) {
        this.rootView = rootView;
    }

    public TextView getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SimpleTxtBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching is done with addView after inflating rather than by the inflater, so parent must
     * be non-null when attachToParent is true.
     */
    public static SimpleTxtBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.simple_txt, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SimpleTxtBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");

        // Throws ClassCastException if the root isn't a TextView.
        return new SimpleTxtBinding((TextView) rootView);
    }
}
