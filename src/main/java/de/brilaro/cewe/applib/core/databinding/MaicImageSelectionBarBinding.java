/*
 * Wraps the maic_image_selection_bar layout, giving callers typed references to its linear
 * container and its three text views for selecting all, none or top items. inflate builds the tree
 * from the layout resource and delegates to bind; callers that already hold an inflated tree call
 * bind directly. bind finds each child by id in a fixed order and stores it in a final field, so
 * the references cannot change after construction. If any child is missing, bind throws instead of
 * returning a partly filled binding.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * A {@link ViewBinding} for {@code layout/maic_image_selection_bar.xml}
 */
public final class MaicImageSelectionBarBinding implements ViewBinding {
    /**
     * Exposed only through getRoot, whose return type is narrowed to ConstraintLayout for callers.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout maicImageSelectionBarLayout;

    @NonNull
    public final TextView maicImageSelectionBarSelectAll;

    @NonNull
    public final TextView maicImageSelectionBarSelectNone;

    @NonNull
    public final TextView maicImageSelectionBarSelectTop;

    /**
     * Only bind calls this, after each view has been found non-null.
     */
    private MaicImageSelectionBarBinding(@NonNull ConstraintLayout rootView,
                                         @NonNull LinearLayout maicImageSelectionBarLayout,
                                         @NonNull TextView maicImageSelectionBarSelectAll,
                                         @NonNull TextView maicImageSelectionBarSelectNone,
                                         @NonNull TextView maicImageSelectionBarSelectTop) {
        this.rootView = rootView;
        this.maicImageSelectionBarLayout = maicImageSelectionBarLayout;
        this.maicImageSelectionBarSelectAll = maicImageSelectionBarSelectAll;
        this.maicImageSelectionBarSelectNone = maicImageSelectionBarSelectNone;
        this.maicImageSelectionBarSelectTop = maicImageSelectionBarSelectTop;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MaicImageSelectionBarBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no container layout params, so the root's layout_ attributes do not
        // apply until the caller adds the view somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MaicImageSelectionBarBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // Passing the parent with attachToRoot false lets it supply layout params without adding
        // the view; the add below runs only when attachToParent is true, and then parent must not
        // be null.
        View root = inflater.inflate(R.layout.maic_image_selection_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MaicImageSelectionBarBinding bind(@NonNull View rootView) {
        // Keeps the id of the lookup in progress so a break leaves the failing id behind for the
        // error message after the block.
        int id;
        missingId: {
            id = R.id.maicImageSelectionBarLayout;
            LinearLayout maicImageSelectionBarLayout = rootView.findViewById(id);
            if (maicImageSelectionBarLayout == null) {
                break missingId;
            }

            // Example: if the select-all view is absent, the container lookup succeeds, id is left
            // at maicImageSelectionBarSelectAll, the select-none and select-top lookups are
            // skipped, and only that id is reported.
            id = R.id.maicImageSelectionBarSelectAll;
            TextView maicImageSelectionBarSelectAll = rootView.findViewById(id);
            if (maicImageSelectionBarSelectAll == null) {
                break missingId;
            }

            id = R.id.maicImageSelectionBarSelectNone;
            TextView maicImageSelectionBarSelectNone = rootView.findViewById(id);
            if (maicImageSelectionBarSelectNone == null) {
                break missingId;
            }

            id = R.id.maicImageSelectionBarSelectTop;
            TextView maicImageSelectionBarSelectTop = rootView.findViewById(id);
            if (maicImageSelectionBarSelectTop == null) {
                break missingId;
            }

            // Reached only after all four views were found; the root must be a ConstraintLayout
            // for this cast to succeed.
            return new MaicImageSelectionBarBinding((ConstraintLayout) rootView,
                    maicImageSelectionBarLayout, maicImageSelectionBarSelectAll,
                    maicImageSelectionBarSelectNone, maicImageSelectionBarSelectTop);
        }
        // Converts the numeric id to its package:type/entry name so the thrown message identifies
        // the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
