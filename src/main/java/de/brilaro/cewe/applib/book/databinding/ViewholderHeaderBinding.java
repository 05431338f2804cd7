package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.book.R;

/**
 * Binds a FrameLayout root with one required AppCompatTextView, header_text.
 */
public final class ViewholderHeaderBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final AppCompatTextView headerText;

    private ViewholderHeaderBinding(@NonNull FrameLayout rootView,
            @NonNull AppCompatTextView headerText) {
        this.rootView = rootView;
        this.headerText = headerText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout file corresponding to this class without a parent and returns the
     * resulting view binding.
     *
     * @param layoutInflater The LayoutInflater object that can be used to inflate any views in
     *                       the layout.
     *
     * @return The binding for the inflated layout.
     */
    @NonNull
    public static ViewholderHeaderBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflates the layout file corresponding to this class and returns the resulting view
     * binding.
     *
     * @param layoutInflater The LayoutInflater object that can be used to inflate any views in
     *                       the layout.
     * @param parent         The view group whose layout parameters are used for the new view.
     * @param attachToParent Whether the new view should be added to {@code parent}.
     *
     * @return The binding for the inflated layout.
     */
    @NonNull
    public static ViewholderHeaderBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated detached and added by hand. attachToParent true therefore requires
        // a non-null parent, or addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.viewholder_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code ViewholderHeaderBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static ViewholderHeaderBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this block. id then still names the view that was not
        // found.
        missingId:
        {
            id = R.id.header_text;
            // A view with this id that is not an AppCompatTextView throws ClassCastException, not
            // the missing-view exception.
            AppCompatTextView headerText = rootView.findViewById(id);
            if (headerText == null) {
                break missingId;
            }

            return new ViewholderHeaderBinding((FrameLayout) rootView, headerText);
        }
        // The resource name is looked up only on this failure path, so successful binds never
        // touch Resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
