/*
 * Gives typed access to the views of the photo_summary_view layout. Both inflate overloads create
 * the layout and pass its root to bind. bind looks up the four child views by id and stops at the
 * first one that is absent, throwing an error that names it. If all four are found, it wraps them
 * in one instance with final fields whose root is a LinearLayoutCompat. The private constructor
 * means instances come only from bind.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.cewe.applib.core.R;

/**
 * The class PhotoSummaryViewBinding provides an easy access to view related resources for the layout
 * "photo_summary_view.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PhotoSummaryViewBinding {
    // Returned by getRoot. bind casts the supplied root to this type, so a root of any other class
    // fails there with ClassCastException.
    private final LinearLayoutCompat rootView;

    @NonNull
    public final AppCompatImageView photoSummaryEditbutton;

    @NonNull
    public final AppCompatImageView photoSummaryPreview;

    // Declared as a plain View, so callers get only View methods without casting.
    @NonNull
    public final View photoSummaryText;

    @NonNull
    public final AppCompatTextView photoSummaryTitle;

    private PhotoSummaryViewBinding(
        @NonNull LinearLayoutCompat rootView,
        @NonNull AppCompatImageView photoSummaryEditbutton,
        @NonNull AppCompatImageView photoSummaryPreview,
        @NonNull View photoSummaryText,
        @NonNull AppCompatTextView photoSummaryTitle
    ) {
        this.rootView = rootView;
        this.photoSummaryEditbutton = photoSummaryEditbutton;
        this.photoSummaryPreview = photoSummaryPreview;
        this.photoSummaryText = photoSummaryText;
        this.photoSummaryTitle = photoSummaryTitle;
    }

    @NonNull
    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotoSummaryViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent and no attaching, so the inflated root receives no layout params from
        // a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotoSummaryViewBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // Always passes false to the inflater, so the parent only supplies layout params and
        // attaching happens in the next step. With attachToParent true and a null parent, the
        // addView call throws NullPointerException.
        View root = inflater.inflate(R.layout.photo_summary_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotoSummaryViewBinding bind(@NonNull View rootView) {
        // Keeps the id of the lookup in progress, so a break out of the labeled block still knows
        // which view was absent.
        int id;
        // Lookups run in field order. If several views are missing, only the first in this order
        // is reported.
        missingId: {
            id = R.id.photo_summary_editbutton;
            AppCompatImageView photoSummaryEditbutton = rootView.findViewById(id);
            if (photoSummaryEditbutton == null) {
                break missingId;
            }

            id = R.id.photo_summary_preview;
            AppCompatImageView photoSummaryPreview = rootView.findViewById(id);
            if (photoSummaryPreview == null) {
                break missingId;
            }

            id = R.id.photo_summary_text;
            View photoSummaryText = rootView.findViewById(id);
            if (photoSummaryText == null) {
                break missingId;
            }

            id = R.id.photo_summary_title;
            AppCompatTextView photoSummaryTitle = rootView.findViewById(id);
            if (photoSummaryTitle == null) {
                break missingId;
            }

            return new PhotoSummaryViewBinding((LinearLayoutCompat) rootView,
                photoSummaryEditbutton, photoSummaryPreview, photoSummaryText,
                photoSummaryTitle);
        }
        // Converts the numeric id into its resource name in the package:type/entry form for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
