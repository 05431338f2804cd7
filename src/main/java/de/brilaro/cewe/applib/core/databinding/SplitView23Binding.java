/*
 * Gives typed access to the split_view_23 layout: a FrameLayout root, a LinearLayout with ID
 * columns and two FrameLayouts, left_side and right_side. Both inflate overloads end in bind,
 * which looks the three views up in that order and builds the binding only when all are found.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#split_view_23}
 * without the need to find each view by ID.
 */
public final class SplitView23Binding {
    private final FrameLayout rootView;

    public final LinearLayout columns;

    public final FrameLayout leftSide;

    public final FrameLayout rightSide;

    private SplitView23Binding(FrameLayout rootView, LinearLayout columns, FrameLayout leftSide,
            FrameLayout rightSide) {
        this.rootView = rootView;
        this.columns = columns;
        this.leftSide = leftSide;
        this.rightSide = rightSide;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SplitView23Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching is done with addView after inflating, so parent must be non-null when
     * attachToParent is true.
     */
    public static SplitView23Binding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.split_view_23, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SplitView23Binding bind(View rootView) {
        // Each lookup sets id first and leaves the block on null, so the exception names the first
        // absent view. With columns and left_side present but no right_side, the message names the
        // right_side resource.
        int id;
        missingId:
        {
            id = R.id.columns;
            LinearLayout columns = rootView.findViewById(id);
            if (columns == null) {
                break missingId;
            }

            id = R.id.left_side;
            FrameLayout leftSide = rootView.findViewById(id);
            if (leftSide == null) {
                break missingId;
            }

            id = R.id.right_side;
            FrameLayout rightSide = rootView.findViewById(id);
            if (rightSide == null) {
                break missingId;
            }

            // A root that isn't a FrameLayout throws ClassCastException here.
            return new SplitView23Binding((FrameLayout) rootView, columns, leftSide, rightSide);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
