/*
 * Binds the view_tile_product_photobook layout, a product tile rooted in a RelativeLayout that
 * holds an image, a key visual ImageView, a ClipFrame, a brand text frame and a title TextView.
 * Both inflate methods inflate the layout and pass its root to bind. bind looks up the five
 * children in order and throws, naming the first one missing, before any binding is built. A
 * constructed binding therefore has every field non-null, and its root is the RelativeLayout cast
 * from the inflated view.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.utils.ClipFrame;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

/**
 * A view binding implementation for <code>view_tile_product_photobook.xml</code>.
 */
public final class ViewTileProductPhotobookBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ViewResourceImage image;

    @NonNull
    public final ImageView keyVisual;

    @NonNull
    public final ClipFrame keyVisualFrame;

    @NonNull
    public final FrameLayout productTileBrandText;

    @NonNull
    public final TextView productTitle;

    private ViewTileProductPhotobookBinding(@NonNull RelativeLayout rootView,
            @NonNull ViewResourceImage image, @NonNull ImageView keyVisual,
            @NonNull ClipFrame keyVisualFrame, @NonNull FrameLayout productTileBrandText,
            @NonNull TextView productTitle) {
        this.rootView = rootView;
        this.image = image;
        this.keyVisual = keyVisual;
        this.keyVisualFrame = keyVisualFrame;
        this.productTileBrandText = productTileBrandText;
        this.productTitle = productTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewTileProductPhotobookBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewTileProductPhotobookBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets parent only for layout parameters; the view is added by hand when
        // attachToParent is true, and then a null parent throws a NullPointerException.
        View root = inflater.inflate(R.layout.view_tile_product_photobook, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewTileProductPhotobookBinding bind(@NonNull View rootView) {
        // id is overwritten before each lookup, so after a break it identifies the view that was
        // not found.
        int id;
        missingId: {
            // Lookups run in field order, so if several views are missing, only the first of them
            // in this sequence is reported.
            id = R.id.image;
            ViewResourceImage image = rootView.findViewById(id);
            if (image == null) {
                break missingId;
            }

            id = R.id.key_visual;
            ImageView keyVisual = rootView.findViewById(id);
            if (keyVisual == null) {
                break missingId;
            }

            id = R.id.key_visual_frame;
            ClipFrame keyVisualFrame = rootView.findViewById(id);
            if (keyVisualFrame == null) {
                break missingId;
            }

            id = R.id.product_tile_brand_text;
            FrameLayout productTileBrandText = rootView.findViewById(id);
            if (productTileBrandText == null) {
                break missingId;
            }

            id = R.id.product_title;
            TextView productTitle = rootView.findViewById(id);
            if (productTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a RelativeLayout, even after
            // all five children were found.
            return new ViewTileProductPhotobookBinding((RelativeLayout) rootView, image, keyVisual,
                    keyVisualFrame, productTileBrandText, productTitle);
        }
        // Example: if key_visual_frame is missing, image and key_visual pass, the third check
        // breaks with id equal to R.id.key_visual_frame, and that resource name goes into the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
