/*
 * Gives typed access to the views of the pricelist_activity layout: a toolbar and a price list
 * view. The inflate overloads create the layout detached and optionally add it to a parent, then
 * delegate to bind. bind looks up toolbar first and then view_pricelist, and throws a
 * NullPointerException naming the first one that is absent. When both exist, it returns an
 * instance whose root is cast to LinearLayout.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPricelist;

/**
 * The class PricelistActivityBinding provides an easy access to view related resources for the layout
 * "pricelist_activity.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PricelistActivityBinding {
    // Returned by getRoot. The layout's top element must be a LinearLayout, otherwise the cast in
    // bind throws ClassCastException.
    private final LinearLayout rootView;

    @NonNull
    public final Toolbar toolbar;

    // A custom view class from the app's pricelist_new package, so the layout must use that class
    // for the typed lookup to succeed.
    @NonNull
    public final ViewPricelist viewPricelist;

    private PricelistActivityBinding(
        @NonNull LinearLayout rootView,
        @NonNull Toolbar toolbar,
        @NonNull ViewPricelist viewPricelist
    ) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.viewPricelist = viewPricelist;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PricelistActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and no attaching, so the root gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PricelistActivityBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent only contributes layout params, and attaching is left to the next step. A
        // true flag with a null parent fails at addView with NullPointerException.
        View root = inflater.inflate(R.layout.pricelist_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PricelistActivityBinding bind(@NonNull View rootView) {
        // Keeps the id of the current lookup for the error message after the block.
        int id;
        missingId: {
            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.view_pricelist;
            ViewPricelist viewPricelist = rootView.findViewById(id);
            if (viewPricelist == null) {
                break missingId;
            }

            // Reached only when both toolbar and view_pricelist were found.
            return new PricelistActivityBinding((LinearLayout) rootView, toolbar, viewPricelist);
        }
        // If both views are missing, only toolbar is reported, because its lookup runs first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
