/*
 * Gives typed access to the views of the photobook_assist_titlescreen layout, eleven public fields
 * in all. The inflate overloads create the layout without attaching it, add it to the parent only
 * on request, and hand the root to bind. bind looks up ten of the views by id in a fixed order and
 * breaks out at the first absent one to throw a NullPointerException naming it. The eleventh
 * field, pbAssistTitleLayout, is not looked up: it is the root itself cast to ConstraintLayout.
 * The instance therefore holds the root twice, once privately and once in that public field.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.emoji.widget.EmojiAppCompatEditText;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

/**
 * The class PhotobookAssistTitlescreenBinding provides an easy access to view related resources for the layout
 * "photobook_assist_titlescreen.xml".
 * There is a getter for the root view and a public field for every assigned id of an ui element.
 */
@SuppressWarnings({"ALL", "unused"})
public final class PhotobookAssistTitlescreenBinding {
    // Returned by getRoot and identical to pbAssistTitleLayout, since bind stores the same root
    // object in both.
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout pbAssistTitleBookShadeFull;

    // This field and the next two, main and side, are declared as plain Views, so only View
    // methods are available on them without a cast.
    @NonNull
    public final View pbAssistTitleBookShadeGap;

    @NonNull
    public final View pbAssistTitleBookShadeMain;

    @NonNull
    public final View pbAssistTitleBookShadeSide;

    // A custom bottom bar class from the app's raisedbuttonbottombar package. findViewById returns
    // it typed through the generic assignment, so a mismatched class in the layout fails with
    // ClassCastException.
    @NonNull
    public final ViewButtonNavigationBottomBar pbAssistTitleBottombar;

    @NonNull
    public final View pbAssistTitleDivider;

    // An emoji-capable edit text from the AndroidX emoji widget library, used for the title input
    // field.
    @NonNull
    public final EmojiAppCompatEditText pbAssistTitleInput;

    // Not a separate child view: bind assigns the cast root here, so it is the same object getRoot
    // returns.
    @NonNull
    public final ConstraintLayout pbAssistTitleLayout;

    // A LinearLayout container for the refinement selection entries.
    @NonNull
    public final LinearLayout pbAssistTitleRefinementSelection;

    @NonNull
    public final ScrollView pbAssistTitleScroll;

    @NonNull
    public final AppCompatTextView pbAssistTitleTapHint;

    private PhotobookAssistTitlescreenBinding(
        @NonNull ConstraintLayout rootView,
        @NonNull ConstraintLayout pbAssistTitleBookShadeFull,
        @NonNull View pbAssistTitleBookShadeGap,
        @NonNull View pbAssistTitleBookShadeMain,
        @NonNull View pbAssistTitleBookShadeSide,
        @NonNull ViewButtonNavigationBottomBar pbAssistTitleBottombar,
        @NonNull View pbAssistTitleDivider,
        @NonNull EmojiAppCompatEditText pbAssistTitleInput,
        @NonNull ConstraintLayout pbAssistTitleLayout,
        @NonNull LinearLayout pbAssistTitleRefinementSelection,
        @NonNull ScrollView pbAssistTitleScroll,
        @NonNull AppCompatTextView pbAssistTitleTapHint
    ) {
        this.rootView = rootView;
        this.pbAssistTitleBookShadeFull = pbAssistTitleBookShadeFull;
        this.pbAssistTitleBookShadeGap = pbAssistTitleBookShadeGap;
        this.pbAssistTitleBookShadeMain = pbAssistTitleBookShadeMain;
        this.pbAssistTitleBookShadeSide = pbAssistTitleBookShadeSide;
        this.pbAssistTitleBottombar = pbAssistTitleBottombar;
        this.pbAssistTitleDivider = pbAssistTitleDivider;
        this.pbAssistTitleInput = pbAssistTitleInput;
        this.pbAssistTitleLayout = pbAssistTitleLayout;
        this.pbAssistTitleRefinementSelection = pbAssistTitleRefinementSelection;
        this.pbAssistTitleScroll = pbAssistTitleScroll;
        this.pbAssistTitleTapHint = pbAssistTitleTapHint;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotobookAssistTitlescreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and false flag, so the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotobookAssistTitlescreenBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The inflater never attaches. A parent is used only for layout params, and a true flag
        // with a null parent fails at addView with NullPointerException.
        View root = inflater.inflate(R.layout.photobook_assist_titlescreen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotobookAssistTitlescreenBinding bind(@NonNull View rootView) {
        // Holds the id being looked up, so the failure path can report exactly which view was
        // absent.
        int id;
        missingId: {
            // The ten lookups follow field order. With several views missing, only the first in
            // this sequence is named in the error.
            id = R.id.pb_assist_title_book_shade_full;
            ConstraintLayout pbAssistTitleBookShadeFull = rootView.findViewById(id);
            if (pbAssistTitleBookShadeFull == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_book_shade_gap;
            View pbAssistTitleBookShadeGap = rootView.findViewById(id);
            if (pbAssistTitleBookShadeGap == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_book_shade_main;
            View pbAssistTitleBookShadeMain = rootView.findViewById(id);
            if (pbAssistTitleBookShadeMain == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_book_shade_side;
            View pbAssistTitleBookShadeSide = rootView.findViewById(id);
            if (pbAssistTitleBookShadeSide == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_bottombar;
            ViewButtonNavigationBottomBar pbAssistTitleBottombar = rootView.findViewById(id);
            if (pbAssistTitleBottombar == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_divider;
            View pbAssistTitleDivider = rootView.findViewById(id);
            if (pbAssistTitleDivider == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_input;
            EmojiAppCompatEditText pbAssistTitleInput = rootView.findViewById(id);
            if (pbAssistTitleInput == null) {
                break missingId;
            }

            // Takes the root instead of a looked-up child. This cast runs after the first seven
            // lookups, so a root that is not a ConstraintLayout fails here with ClassCastException
            // even if later ids are also missing.
            ConstraintLayout pbAssistTitleLayout = (ConstraintLayout) rootView;

            // The id variable is not updated for the root line above, so it still holds the input
            // id until this assignment.
            id = R.id.pb_assist_title_refinement_selection;
            LinearLayout pbAssistTitleRefinementSelection = rootView.findViewById(id);
            if (pbAssistTitleRefinementSelection == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_scroll;
            ScrollView pbAssistTitleScroll = rootView.findViewById(id);
            if (pbAssistTitleScroll == null) {
                break missingId;
            }

            id = R.id.pb_assist_title_tap_hint;
            AppCompatTextView pbAssistTitleTapHint = rootView.findViewById(id);
            if (pbAssistTitleTapHint == null) {
                break missingId;
            }

            // Passes the root cast a second time as rootView, next to pbAssistTitleLayout, which
            // already refers to the same object.
            return new PhotobookAssistTitlescreenBinding((ConstraintLayout) rootView,
                pbAssistTitleBookShadeFull, pbAssistTitleBookShadeGap, pbAssistTitleBookShadeMain,
                pbAssistTitleBookShadeSide, pbAssistTitleBottombar, pbAssistTitleDivider,
                pbAssistTitleInput, pbAssistTitleLayout, pbAssistTitleRefinementSelection,
                pbAssistTitleScroll, pbAssistTitleTapHint);
        }
        // Builds the message from the resource name of the last id tried, in the
        // package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
