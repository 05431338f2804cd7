/*
 * Binds the view_teaser_header layout, whose root view is itself the ViewResourceImage header,
 * plus one ImageView found beneath it. The inflate methods inflate that layout and hand the root
 * to bind, which casts the root and looks up the partner logo, throwing if the logo is absent.
 * Because the root doubles as the header image, getRoot and viewTeaserHeaderImage return the same
 * object.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

/**
 * A view binding implementation for <code>view_teaser_header.xml</code>.
 */
public final class ViewTeaserHeaderBinding implements ViewBinding {
    @NonNull
    private final ViewResourceImage rootView;

    @NonNull
    public final ViewResourceImage viewTeaserHeaderImage;

    @NonNull
    public final ImageView viewTeaserHeaderImagePartnerLogo;

    private ViewTeaserHeaderBinding(@NonNull ViewResourceImage rootView,
            @NonNull ViewResourceImage viewTeaserHeaderImage,
            @NonNull ImageView viewTeaserHeaderImagePartnerLogo) {
        this.rootView = rootView;
        this.viewTeaserHeaderImage = viewTeaserHeaderImage;
        this.viewTeaserHeaderImagePartnerLogo = viewTeaserHeaderImagePartnerLogo;
    }

    @Override
    @NonNull
    public ViewResourceImage getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewTeaserHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewTeaserHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must be non-null, or the addView call below throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.view_teaser_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewTeaserHeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // No lookup is needed for the header image because the root is cast directly, so a
            // root of any other type fails with ClassCastException rather than with the
            // missing-view exception below.
            ViewResourceImage viewTeaserHeaderImage = (ViewResourceImage) rootView;

            id = R.id.view_teaser_header_image_partner_logo;
            // findViewById searches the root itself and all of its descendants.
            ImageView viewTeaserHeaderImagePartnerLogo = rootView.findViewById(id);
            if (viewTeaserHeaderImagePartnerLogo == null) {
                break missingId;
            }

            // The same object is passed twice, once as the root and once as the header image
            // field.
            return new ViewTeaserHeaderBinding(viewTeaserHeaderImage, viewTeaserHeaderImage,
                    viewTeaserHeaderImagePartnerLogo);
        }
        // Only one lookup can fail, so id here is always the partner logo id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
