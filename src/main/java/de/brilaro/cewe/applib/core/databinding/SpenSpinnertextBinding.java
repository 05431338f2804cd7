/*
 * Gives typed access to the spen_spinnertext layout, whose TextView root is also exposed as text1.
 * Both inflate overloads pass through bind, which can also wrap a view inflated elsewhere.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#spen_spinnertext}
 * without the need to find each view by ID.
 */
public final class SpenSpinnertextBinding {
    private final TextView rootView;

    public final TextView text1;

    private SpenSpinnertextBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    public TextView getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SpenSpinnertextBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater gets the parent for layout parameters but never attaches. addView does the
     * attaching and needs a non-null parent when attachToParent is true.
     */
    public static SpenSpinnertextBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.spen_spinnertext, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpenSpinnertextBinding bind(View rootView) {
        Objects.requireNonNull(rootView, "rootView");

        // A root of any other type throws ClassCastException here, after the null check above.
        TextView textView = (TextView) rootView;

        return new SpenSpinnertextBinding(textView, textView);
    }
}
