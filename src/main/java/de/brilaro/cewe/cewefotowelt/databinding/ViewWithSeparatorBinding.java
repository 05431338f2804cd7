/*
 * Binds the view_with_separator layout, a LinearLayout root with a FrameLayout content container
 * and a separator view. inflate creates the layout and forwards its root to bind. bind looks up
 * both children and throws a NullPointerException naming the first one missing; otherwise it casts
 * the root and builds the binding, so all fields are non-null.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;

/**
 * A view binding implementation for <code>view_with_separator.xml</code>.
 */
public final class ViewWithSeparatorBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout content;

    @NonNull
    public final View separator;

    private ViewWithSeparatorBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout content,
            @NonNull View separator) {
        this.rootView = rootView;
        this.content = content;
        this.separator = separator;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewWithSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewWithSeparatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.view_with_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewWithSeparatorBinding bind(@NonNull View rootView) {
        // id holds whichever lookup ran last, so a missing separator is reported by its own id and
        // not by the content id.
        int id;
        missingId: {
            id = R.id.content;
            FrameLayout content = rootView.findViewById(id);
            if (content == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = rootView.findViewById(id);
            if (separator == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new ViewWithSeparatorBinding((LinearLayout) rootView, content, separator);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
