/*
 * Gives typed access to the spinner_adapter_design_style_separator layout: a LinearLayout root and
 * the plain View with ID separator_line. The inflate overloads end in bind, which finds that view
 * under the root and throws if it is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#spinner_adapter_design_style_separator}
 * without the need to find each view by ID.
 */
public final class SpinnerAdapterDesignStyleSeparatorBinding {
    private final LinearLayout rootView;

    public final View separatorLine;

    private SpinnerAdapterDesignStyleSeparatorBinding(LinearLayout rootView, View separatorLine) {
        this.rootView = rootView;
        this.separatorLine = separatorLine;
    }

    public LinearLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SpinnerAdapterDesignStyleSeparatorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater gets the parent but not the attach flag, and addView attaches afterwards. A
     * null parent with attachToParent true therefore throws NullPointerException.
     */
    public static SpinnerAdapterDesignStyleSeparatorBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_adapter_design_style_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpinnerAdapterDesignStyleSeparatorBinding bind(View rootView) {
        // id keeps the ID looked up when the block is left, so the exception names the absent
        // view's resource.
        int id;
        missingId:
        {
            id = R.id.separator_line;
            View separatorLine = rootView.findViewById(id);
            if (separatorLine == null) {
                break missingId;
            }

            // The LinearLayout cast comes after the lookup; any other root type throws
            // ClassCastException.
            return new SpinnerAdapterDesignStyleSeparatorBinding((LinearLayout) rootView, separatorLine);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
