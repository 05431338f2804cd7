/*
 * Gives typed access to the selection_icon_view layout: a FrameLayout root holding two ImageViews,
 * selectionIconOn and selectioniconOff. Both inflate overloads end in bind, which looks the two
 * views up in that order and builds the binding only when both exist.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#selection_icon_view}
 * without the need to find each view by ID.
 */
public final class SelectionIconViewBinding {
    private final FrameLayout rootView;

    public final ImageView selectionIconOn;

    public final ImageView selectioniconOff;

    private SelectionIconViewBinding(FrameLayout rootView, ImageView selectionIconOn,
            ImageView selectioniconOff) {
        this.rootView = rootView;
        this.selectionIconOn = selectionIconOn;
        this.selectioniconOff = selectioniconOff;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SelectionIconViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching goes through addView rather than the inflater, so parent must be non-null whenever
     * attachToParent is true.
     */
    public static SelectionIconViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.selection_icon_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SelectionIconViewBinding bind(View rootView) {
        // Each lookup first stores its ID in id and leaves the labeled block on a null result, so
        // the exception reports the first absent view. For example, if selectionIconOn is found
        // but selectioniconOff is not, the message names the selectioniconOff resource.
        int id;
        missingId:
        {
            id = R.id.selectionIconOn;
            ImageView selectionIconOn = rootView.findViewById(id);
            if (selectionIconOn == null) {
                break missingId;
            }

            id = R.id.selectioniconOff;
            ImageView selectioniconOff = rootView.findViewById(id);
            if (selectioniconOff == null) {
                break missingId;
            }

            return new SelectionIconViewBinding((FrameLayout) rootView, selectionIconOn, selectioniconOff);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
