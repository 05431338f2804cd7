/*
 * Gives typed access to the selection_bar layout: a ConstraintLayout root and the LinearLayout
 * with ID selectionActionContainer. The inflate overloads funnel into bind, which finds the
 * container under the root and fails fast if it is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#selection_bar}
 * without the need to find each view by ID.
 */
public final class SelectionBarBinding {
    private final ConstraintLayout rootView;

    public final LinearLayout selectionActionContainer;

    private SelectionBarBinding(ConstraintLayout rootView, LinearLayout selectionActionContainer) {
        this.rootView = rootView;
        this.selectionActionContainer = selectionActionContainer;
    }

    public ConstraintLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SelectionBarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is handed to the inflater, but attaching is done here with addView, so a null
     * parent with attachToParent true fails with NullPointerException.
     */
    public static SelectionBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.selection_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SelectionBarBinding bind(View rootView) {
        // id holds the ID being looked up when the block is left, so the exception after it names
        // the view that was not found.
        int id;
        missingId:
        {
            id = R.id.selectionActionContainer;
            LinearLayout selectionActionContainer = rootView.findViewById(id);
            if (selectionActionContainer == null) {
                break missingId;
            }

            // The root is cast only after the lookup succeeds; a root that isn't a
            // ConstraintLayout throws ClassCastException.
            return new SelectionBarBinding((ConstraintLayout) rootView, selectionActionContainer);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
