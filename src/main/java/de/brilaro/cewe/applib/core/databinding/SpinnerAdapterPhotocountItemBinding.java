/*
 * Gives typed access to the spinner_adapter_photocount_item layout: a FrameLayout root and the
 * TextView with ID spinner_adapter_photocount_item_text. The inflate overloads end in bind, which
 * looks that view up under the root and throws if it is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#spinner_adapter_photocount_item}
 * without the need to find each view by ID.
 */
public final class SpinnerAdapterPhotocountItemBinding {
    private final FrameLayout rootView;

    public final TextView spinnerAdapterPhotocountItemText;

    private SpinnerAdapterPhotocountItemBinding(FrameLayout rootView,
            TextView spinnerAdapterPhotocountItemText) {
        this.rootView = rootView;
        this.spinnerAdapterPhotocountItemText = spinnerAdapterPhotocountItemText;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SpinnerAdapterPhotocountItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent supplies layout parameters to the inflater, and addView attaches the root
     * afterwards. A null parent with attachToParent true therefore throws NullPointerException.
     */
    public static SpinnerAdapterPhotocountItemBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_adapter_photocount_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpinnerAdapterPhotocountItemBinding bind(View rootView) {
        int id;
        // Leaving the labeled block keeps the ID of the failed lookup in id, so the exception
        // message names that resource.
        missingId:
        {
            id = R.id.spinner_adapter_photocount_item_text;
            TextView spinnerAdapterPhotocountItemText = rootView.findViewById(id);
            if (spinnerAdapterPhotocountItemText == null) {
                break missingId;
            }

            // The root is cast only after the lookup, so a root that isn't a FrameLayout throws
            // ClassCastException.
            return new SpinnerAdapterPhotocountItemBinding((FrameLayout) rootView, spinnerAdapterPhotocountItemText);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
