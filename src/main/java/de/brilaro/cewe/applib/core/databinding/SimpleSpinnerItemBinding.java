/*
 * Gives typed access to the simple_spinner_item layout, whose root is the TextView exposed as
 * text1, so rootView and text1 are one object. The inflate overloads end in bind.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#simple_spinner_item}
 * without the need to find each view by ID.
 */
public final class SimpleSpinnerItemBinding {
    private final TextView rootView;

    public final TextView text1;

    private SimpleSpinnerItemBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    public TextView getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SimpleSpinnerItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout parameters to the inflater, and addView attaches the root. A
     * null parent with attachToParent true therefore throws NullPointerException.
     */
    public static SimpleSpinnerItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.simple_spinner_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SimpleSpinnerItemBinding bind(View rootView) {
        // A null root fails here with the message rootView; a root that isn't a TextView fails at
        // the cast below.
        Objects.requireNonNull(rootView, "rootView");

        TextView textView = (TextView) rootView;

        return new SimpleSpinnerItemBinding(textView, textView);
    }
}
