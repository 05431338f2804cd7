/*
 * Gives typed access to the spen_spinnertext_tablet layout, whose TextView root is also exposed as
 * text1, so both fields hold the same view. The inflate overloads end in bind.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#spen_spinnertext_tablet}
 * without the need to find each view by ID.
 */
public final class SpenSpinnertextTabletBinding {
    private final TextView rootView;

    public final TextView text1;

    private SpenSpinnertextTabletBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    public TextView getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SpenSpinnertextTabletBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing the parent lets the root take layout parameters from it. Attaching happens through
     * addView, so parent may be null only when attachToParent is false.
     */
    public static SpenSpinnertextTabletBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.spen_spinnertext_tablet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpenSpinnertextTabletBinding bind(View rootView) {
        // Rejects a null root with the message rootView before the cast.
        Objects.requireNonNull(rootView, "rootView");

        // Throws ClassCastException for a root that isn't a TextView.
        TextView textView = (TextView) rootView;

        return new SpenSpinnertextTabletBinding(textView, textView);
    }
}
