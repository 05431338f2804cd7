/*
 * Gives typed access to the views of the photomyne_ad layout: a logo image, a store button, a
 * teaser image, a teaser icon and a text view, all plain framework widgets. The inflate overloads
 * create the layout detached, add it to a parent when asked, and always finish in bind. bind looks
 * up the five ids in a fixed order and throws a NullPointerException naming the first missing one.
 * When all are found, it casts the root to LinearLayout and stores everything in final fields.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * The class PhotomyneAdBinding provides an easy access to view related resources for the layout
 * "photomyne_ad.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PhotomyneAdBinding {
    // Returned by getRoot. The cast in bind requires the layout's top element to be a
    // LinearLayout, and any other class raises ClassCastException.
    private final LinearLayout rootView;

    @NonNull
    public final ImageView photomyneLogo;

    // A framework Button rather than an AppCompat type, so the layout element must be a Button or
    // a subclass for the typed lookup to succeed.
    @NonNull
    public final Button photomyneStoreButton;

    @NonNull
    public final ImageView photomyneTeaser;

    @NonNull
    public final ImageView photomyneTeaserIcon;

    @NonNull
    public final TextView photomyneText;

    private PhotomyneAdBinding(
        @NonNull LinearLayout rootView,
        @NonNull ImageView photomyneLogo,
        @NonNull Button photomyneStoreButton,
        @NonNull ImageView photomyneTeaser,
        @NonNull ImageView photomyneTeaserIcon,
        @NonNull TextView photomyneText
    ) {
        this.rootView = rootView;
        this.photomyneLogo = photomyneLogo;
        this.photomyneStoreButton = photomyneStoreButton;
        this.photomyneTeaser = photomyneTeaser;
        this.photomyneTeaserIcon = photomyneTeaserIcon;
        this.photomyneText = photomyneText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotomyneAdBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and no attaching, so no container layout params are applied to the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotomyneAdBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflates without attaching, using the parent only for layout params. With attachToParent
        // true and a null parent, addView throws NullPointerException.
        View root = inflater.inflate(R.layout.photomyne_ad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotomyneAdBinding bind(@NonNull View rootView) {
        // Updated before every lookup so the throw after the block names the view that was not
        // found.
        int id;
        missingId: {
            id = R.id.photomyne_logo;
            ImageView photomyneLogo = rootView.findViewById(id);
            if (photomyneLogo == null) {
                break missingId;
            }

            id = R.id.photomyne_store_button;
            Button photomyneStoreButton = rootView.findViewById(id);
            if (photomyneStoreButton == null) {
                break missingId;
            }

            id = R.id.photomyne_teaser;
            ImageView photomyneTeaser = rootView.findViewById(id);
            if (photomyneTeaser == null) {
                break missingId;
            }

            // If both teaser views are missing, only photomyne_teaser is reported, because its
            // lookup runs first and breaks out.
            id = R.id.photomyne_teaser_icon;
            ImageView photomyneTeaserIcon = rootView.findViewById(id);
            if (photomyneTeaserIcon == null) {
                break missingId;
            }

            id = R.id.photomyne_text;
            TextView photomyneText = rootView.findViewById(id);
            if (photomyneText == null) {
                break missingId;
            }

            // Reached only when all five lookups succeeded, so every field is non-null.
            return new PhotomyneAdBinding((LinearLayout) rootView, photomyneLogo,
                photomyneStoreButton, photomyneTeaser, photomyneTeaserIcon, photomyneText);
        }
        // Converts the last id tried into its package:type/entry resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
