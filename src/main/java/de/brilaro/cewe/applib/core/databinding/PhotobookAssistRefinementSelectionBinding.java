/*
 * Gives typed access to the views of the photobook_assist_refinement_selection layout: a checkbox,
 * a description, a preview image and a price. inflate builds the layout detached and optionally
 * adds it to a parent, then always routes through bind. bind resolves the four ids in order and
 * aborts on the first missing one with a NullPointerException that names it. Otherwise it returns
 * an instance whose root is cast to ConstraintLayout. The fields are final and are set once in the
 * private constructor.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * The class PhotobookAssistRefinementSelectionBinding provides an easy access to view related resources for the layout
 * "photobook_assist_refinement_selection.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PhotobookAssistRefinementSelectionBinding {
    // Returned by getRoot. The cast in bind requires the layout's top element to be a
    // ConstraintLayout, otherwise ClassCastException is thrown.
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatCheckBox finishingSelectionCheckbox;

    @NonNull
    public final AppCompatTextView finishingSelectionDescription;

    @NonNull
    public final AppCompatImageView finishingSelectionPreview;

    @NonNull
    public final AppCompatTextView finishingSelectionPrice;

    private PhotobookAssistRefinementSelectionBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull AppCompatCheckBox finishingSelectionCheckbox,
        @NonNull AppCompatTextView finishingSelectionDescription,
        @NonNull AppCompatImageView finishingSelectionPreview,
        @NonNull AppCompatTextView finishingSelectionPrice
    ) {
        this.rootView = rootView;
        this.finishingSelectionCheckbox = finishingSelectionCheckbox;
        this.finishingSelectionDescription = finishingSelectionDescription;
        this.finishingSelectionPreview = finishingSelectionPreview;
        this.finishingSelectionPrice = finishingSelectionPrice;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotobookAssistRefinementSelectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Short form for callers with no container: null parent, attachToParent false.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotobookAssistRefinementSelectionBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The parent is passed only for layout params; the inflater never attaches here. A true
        // flag combined with a null parent makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.photobook_assist_refinement_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotobookAssistRefinementSelectionBinding bind(@NonNull View rootView) {
        // Set before each lookup so the error path after the block can name the view that was not
        // found.
        int id;
        // A successful run returns from inside the block. Breaking out of it is the only way to
        // reach the throw below.
        missingId: {
            id = R.id.finishing_selection_checkbox;
            AppCompatCheckBox finishingSelectionCheckbox = rootView.findViewById(id);
            if (finishingSelectionCheckbox == null) {
                break missingId;
            }

            id = R.id.finishing_selection_description;
            AppCompatTextView finishingSelectionDescription = rootView.findViewById(id);
            if (finishingSelectionDescription == null) {
                break missingId;
            }

            id = R.id.finishing_selection_preview;
            AppCompatImageView finishingSelectionPreview = rootView.findViewById(id);
            if (finishingSelectionPreview == null) {
                break missingId;
            }

            id = R.id.finishing_selection_price;
            AppCompatTextView finishingSelectionPrice = rootView.findViewById(id);
            if (finishingSelectionPrice == null) {
                break missingId;
            }

            // Reached only after all four lookups returned non-null, so every field of the new
            // instance is set.
            return new PhotobookAssistRefinementSelectionBinding((ConstraintLayout) rootView,
                finishingSelectionCheckbox, finishingSelectionDescription,
                finishingSelectionPreview, finishingSelectionPrice);
        }
        // Resolves the last id tried, for example finishing_selection_price when only that view is
        // missing, into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
