/*
 * Wraps the root of the price_info_table_sum_separator layout, which has no child views to look
 * up, so getRoot is the only accessor. inflate creates the view detached and adds it to a parent
 * only on request. bind accepts a View of any class without a cast and only rejects null.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * The class PriceInfoTableSumSeparatorBinding provides an easy access to view related resources for the layout
 * "price_info_table_sum_separator.xml".
 * There is a getter for the root view.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PriceInfoTableSumSeparatorBinding {
    // Kept as a plain View, so bind accepts any view class as the root.
    private final View rootView;

    private PriceInfoTableSumSeparatorBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static PriceInfoTableSumSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and false flag, so no container layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PriceInfoTableSumSeparatorBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The inflater does not attach. With attachToParent true and a null parent, addView throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.price_info_table_sum_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PriceInfoTableSumSeparatorBinding bind(@NonNull View rootView) {
        // The NonNull annotation is not enforced at runtime, so this check turns a null argument
        // into a NullPointerException with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No ids to resolve, so any non-null view is wrapped directly.
        return new PriceInfoTableSumSeparatorBinding(rootView);
    }
}
