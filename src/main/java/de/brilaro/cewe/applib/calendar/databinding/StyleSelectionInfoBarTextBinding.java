package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.calendar.R;

import java.util.Objects;

/**
 * The layout consists of a single TextView. rootView and textView always refer to the same
 * instance.
 */
public final class StyleSelectionInfoBarTextBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView textView;

    private StyleSelectionInfoBarTextBinding(@NonNull TextView rootView,
            @NonNull TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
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
    public static StyleSelectionInfoBarTextBinding inflate(@NonNull LayoutInflater layoutInflater) {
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
    public static StyleSelectionInfoBarTextBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches. If attachToParent is true, parent must be non-null or addView
        // throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.style_selection_info_bar_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View}, which is the root of the layout, to a new
     * {@code StyleSelectionInfoBarTextBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     */
    @NonNull
    public static StyleSelectionInfoBarTextBinding bind(@NonNull View rootView) {
        // This is the only null check, because there is no child lookup.
        Objects.requireNonNull(rootView, "rootView");
        // A root that is not a TextView throws ClassCastException here. The same object then fills
        // both fields.
        TextView textView = (TextView) rootView;
        return new StyleSelectionInfoBarTextBinding(textView, textView);
    }
}
