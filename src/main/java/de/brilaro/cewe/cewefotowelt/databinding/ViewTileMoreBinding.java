/*
 * Binds the view_tile_more layout: a tile with title, text and link text views, an image, and a
 * set of padding, column and separator views. Inflation goes through the inflate methods into
 * bind, which resolves each child view in field order and stops at the first required one that is
 * missing, throwing an exception that names its resource. The right padding and the text column
 * are looked up without a check and may be null in the finished binding; all other fields are
 * non-null. The root is kept as a plain View with no cast, so any root type is accepted.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

/**
 * A view binding implementation for <code>view_tile_more.xml</code>.
 */
public final class ViewTileMoreBinding implements ViewBinding {
    /**
     * Kept as a plain View, which is also the type getRoot returns, so no cast can fail in bind.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final View divider;

    @NonNull
    public final View viewTileMoreBottomPadding;

    @NonNull
    public final ViewResourceImage viewTileMoreImage;

    @NonNull
    public final View viewTileMoreImageColumn;

    @NonNull
    public final View viewTileMoreImageColumnSeparator;

    @NonNull
    public final HtmlTextView viewTileMoreLink;

    /**
     * Null when the inflated layout has no view with this id; bind throws nothing for it, so
     * callers must check before use.
     */
    @Nullable
    public final View viewTileMoreRightPadding;

    @NonNull
    public final HtmlTextView viewTileMoreText;

    /**
     * May be null just like viewTileMoreRightPadding, for the same reason; check before use.
     */
    @Nullable
    public final View viewTileMoreTextColumn;

    @NonNull
    public final View viewTileMoreTextSeparator;

    @NonNull
    public final HtmlTextView viewTileMoreTitle;

    @NonNull
    public final View viewTileMoreTitleRowSeparator;

    @NonNull
    public final View viewTileMoreUpperleftPadding;

    /**
     * Receives the two optional views as nullable and all others already checked by bind, in the
     * same order as the fields.
     */
    private ViewTileMoreBinding(@NonNull View rootView, @NonNull View divider,
            @NonNull View viewTileMoreBottomPadding, @NonNull ViewResourceImage viewTileMoreImage,
            @NonNull View viewTileMoreImageColumn, @NonNull View viewTileMoreImageColumnSeparator,
            @NonNull HtmlTextView viewTileMoreLink, @Nullable View viewTileMoreRightPadding,
            @NonNull HtmlTextView viewTileMoreText, @Nullable View viewTileMoreTextColumn,
            @NonNull View viewTileMoreTextSeparator, @NonNull HtmlTextView viewTileMoreTitle,
            @NonNull View viewTileMoreTitleRowSeparator,
            @NonNull View viewTileMoreUpperleftPadding) {
        this.rootView = rootView;
        this.divider = divider;
        this.viewTileMoreBottomPadding = viewTileMoreBottomPadding;
        this.viewTileMoreImage = viewTileMoreImage;
        this.viewTileMoreImageColumn = viewTileMoreImageColumn;
        this.viewTileMoreImageColumnSeparator = viewTileMoreImageColumnSeparator;
        this.viewTileMoreLink = viewTileMoreLink;
        this.viewTileMoreRightPadding = viewTileMoreRightPadding;
        this.viewTileMoreText = viewTileMoreText;
        this.viewTileMoreTextColumn = viewTileMoreTextColumn;
        this.viewTileMoreTextSeparator = viewTileMoreTextSeparator;
        this.viewTileMoreTitle = viewTileMoreTitle;
        this.viewTileMoreTitleRowSeparator = viewTileMoreTitleRowSeparator;
        this.viewTileMoreUpperleftPadding = viewTileMoreUpperleftPadding;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewTileMoreBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewTileMoreBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.view_tile_more, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewTileMoreBinding bind(@NonNull View rootView) {
        // Tracks the id of the last required lookup so that the exception after the block names
        // the view that was missing.
        int id;
        missingId: {
            id = R.id.divider;
            View divider = rootView.findViewById(id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.view_tile_more_bottom_padding;
            View viewTileMoreBottomPadding = rootView.findViewById(id);
            if (viewTileMoreBottomPadding == null) {
                break missingId;
            }

            id = R.id.view_tile_more_image;
            ViewResourceImage viewTileMoreImage = rootView.findViewById(id);
            if (viewTileMoreImage == null) {
                break missingId;
            }

            id = R.id.view_tile_more_image_column;
            View viewTileMoreImageColumn = rootView.findViewById(id);
            if (viewTileMoreImageColumn == null) {
                break missingId;
            }

            id = R.id.view_tile_more_image_column_separator;
            View viewTileMoreImageColumnSeparator = rootView.findViewById(id);
            if (viewTileMoreImageColumnSeparator == null) {
                break missingId;
            }

            id = R.id.view_tile_more_link;
            HtmlTextView viewTileMoreLink = rootView.findViewById(id);
            if (viewTileMoreLink == null) {
                break missingId;
            }

            // Optional in some layout variants
            View viewTileMoreRightPadding = rootView.findViewById(R.id.view_tile_more_right_padding);

            // The optional right padding lookup above neither updates id nor breaks out, so its
            // absence never reaches the exception.
            id = R.id.view_tile_more_text;
            HtmlTextView viewTileMoreText = rootView.findViewById(id);
            if (viewTileMoreText == null) {
                break missingId;
            }

            // Optional in some layout variants
            View viewTileMoreTextColumn = rootView.findViewById(R.id.view_tile_more_text_column);

            // As with the right padding, a missing text column is passed on as null without
            // touching id.
            id = R.id.view_tile_more_text_separator;
            View viewTileMoreTextSeparator = rootView.findViewById(id);
            if (viewTileMoreTextSeparator == null) {
                break missingId;
            }

            id = R.id.view_tile_more_title;
            HtmlTextView viewTileMoreTitle = rootView.findViewById(id);
            if (viewTileMoreTitle == null) {
                break missingId;
            }

            id = R.id.view_tile_more_title_row_separator;
            View viewTileMoreTitleRowSeparator = rootView.findViewById(id);
            if (viewTileMoreTitleRowSeparator == null) {
                break missingId;
            }

            id = R.id.view_tile_more_upperleft_padding;
            View viewTileMoreUpperleftPadding = rootView.findViewById(id);
            if (viewTileMoreUpperleftPadding == null) {
                break missingId;
            }

            // All eleven required views are resolved before construction, which is what allows the
            // non-optional fields to carry NonNull.
            return new ViewTileMoreBinding(rootView, divider, viewTileMoreBottomPadding,
                    viewTileMoreImage, viewTileMoreImageColumn, viewTileMoreImageColumnSeparator,
                    viewTileMoreLink, viewTileMoreRightPadding, viewTileMoreText,
                    viewTileMoreTextColumn, viewTileMoreTextSeparator, viewTileMoreTitle,
                    viewTileMoreTitleRowSeparator, viewTileMoreUpperleftPadding);
        }
        // Example: a layout without view_tile_more_title passes the first eight required checks
        // and breaks with id set to R.id.view_tile_more_title, so the message ends with that
        // resource's full name in package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
