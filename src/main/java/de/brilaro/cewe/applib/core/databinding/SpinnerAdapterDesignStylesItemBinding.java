/*
 * Gives typed access to the spinner_adapter_design_styles_item layout: a FrameLayout root and the
 * TextView with ID spinner_adapter_design_styles_item_title. Both inflate overloads end in bind,
 * which can also wrap a view inflated elsewhere and which throws NullPointerException if the title
 * view is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#spinner_adapter_design_styles_item}
 * without the need to find each view by ID.
 */
public final class SpinnerAdapterDesignStylesItemBinding {
    private final FrameLayout rootView;

    public final TextView spinnerAdapterDesignStylesItemTitle;

    private SpinnerAdapterDesignStylesItemBinding(FrameLayout rootView,
            TextView spinnerAdapterDesignStylesItemTitle) {
        this.rootView = rootView;
        this.spinnerAdapterDesignStylesItemTitle = spinnerAdapterDesignStylesItemTitle;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SpinnerAdapterDesignStylesItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching is left to addView rather than the inflater, so parent must be non-null when
     * attachToParent is true.
     */
    public static SpinnerAdapterDesignStylesItemBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_adapter_design_styles_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpinnerAdapterDesignStylesItemBinding bind(View rootView) {
        // id holds the ID being searched when the labeled block is left. The code after the block
        // turns that ID into a resource name for the exception message.
        int id;
        missingId:
        {
            id = R.id.spinner_adapter_design_styles_item_title;
            TextView spinnerAdapterDesignStylesItemTitle = rootView.findViewById(id);
            if (spinnerAdapterDesignStylesItemTitle == null) {
                break missingId;
            }

            // A root that isn't a FrameLayout throws ClassCastException here.
            return new SpinnerAdapterDesignStylesItemBinding((FrameLayout) rootView, spinnerAdapterDesignStylesItemTitle);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
