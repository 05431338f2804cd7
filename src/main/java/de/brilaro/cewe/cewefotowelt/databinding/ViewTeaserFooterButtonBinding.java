/*
 * Holds typed references to the views of the view_teaser_footer_button layout, so callers reach
 * them without repeated lookups. A binding comes from one of the two inflate methods, which both
 * end in bind, or from calling bind directly on a view tree that is already inflated. bind checks
 * each of the four required child views and throws before construction if one is missing, so every
 * public field of a finished binding is non-null. The root must be a RelativeLayout.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * A view binding implementation for <code>view_teaser_footer_button.xml</code>.
 */
public final class ViewTeaserFooterButtonBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout footerButtonLayout;

    @NonNull
    public final FrameLayout footerButtonLayoutframe;

    @NonNull
    public final HtmlTextView footerDescription;

    @NonNull
    public final LinearLayout viewGenTeaserFooterDescriptionContainer;

    /**
     * Only reached from bind, after each argument has been checked for null; that check is what
     * backs the NonNull annotations on the fields.
     */
    private ViewTeaserFooterButtonBinding(@NonNull RelativeLayout rootView,
            @NonNull LinearLayout footerButtonLayout, @NonNull FrameLayout footerButtonLayoutframe,
            @NonNull HtmlTextView footerDescription,
            @NonNull LinearLayout viewGenTeaserFooterDescriptionContainer) {
        this.rootView = rootView;
        this.footerButtonLayout = footerButtonLayout;
        this.footerButtonLayoutframe = footerButtonLayoutframe;
        this.footerDescription = footerDescription;
        this.viewGenTeaserFooterDescriptionContainer = viewGenTeaserFooterDescriptionContainer;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewTeaserFooterButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewTeaserFooterButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater take layout parameters from parent without
        // adding the view; attaching is then done by hand. When attachToParent is true, parent
        // must be non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.view_teaser_footer_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewTeaserFooterButtonBinding bind(@NonNull View rootView) {
        // id always holds the identifier of the most recent lookup, so when a lookup fails and the
        // block is left, the exception below names exactly that view; for example, a missing
        // footer_description leaves id at R.id.footer_description.
        int id;
        missingId: {
            id = R.id.footer_button_layout;
            LinearLayout footerButtonLayout = rootView.findViewById(id);
            if (footerButtonLayout == null) {
                break missingId;
            }

            id = R.id.footer_button_layoutframe;
            FrameLayout footerButtonLayoutframe = rootView.findViewById(id);
            if (footerButtonLayoutframe == null) {
                break missingId;
            }

            id = R.id.footer_description;
            HtmlTextView footerDescription = rootView.findViewById(id);
            if (footerDescription == null) {
                break missingId;
            }

            id = R.id.view_gen_teaser_footer_description_container;
            LinearLayout viewGenTeaserFooterDescriptionContainer = rootView.findViewById(id);
            if (viewGenTeaserFooterDescriptionContainer == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root passed in is not a RelativeLayout,
            // even when all four children were found.
            return new ViewTeaserFooterButtonBinding((RelativeLayout) rootView, footerButtonLayout,
                    footerButtonLayoutframe, footerDescription, viewGenTeaserFooterDescriptionContainer);
        }
        // Reached only through a break, never after a successful return, so id is always assigned
        // here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
