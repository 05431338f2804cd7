/*
 * Binds the editor bottom bar layout: five image-with-text buttons and five guidelines, found by
 * id inside a ConstraintLayout root. inflate builds the tree and passes it to bind. bind checks
 * the five buttons and three of the guidelines in turn and throws a NullPointerException naming
 * the first one missing. The start and end guidelines are looked up without a check, so their
 * fields may be null. The bottom-bar field refers to the root itself rather than to a child.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.editor.ImageButtonWithText;

public final class EditorBottombarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind assigns the root here instead of searching for a child id.
   */
  @NonNull
  public final ConstraintLayout caseEditorBottomBar;

  @NonNull
  public final ImageButtonWithText caseEditorButtonCancel;

  @NonNull
  public final ImageButtonWithText caseEditorButtonDone;

  @NonNull
  public final ImageButtonWithText caseEditorButtonRotate;

  @NonNull
  public final ImageButtonWithText caseEditorButtonShowhideOverlay;

  @NonNull
  public final ImageButtonWithText caseEditorButtonSwap;

  /**
   * Null when the inflated layout has no view with this id, so check it before use.
   */
  @Nullable
  public final Guideline caseEditorGuideEnd;

  @NonNull
  public final Guideline caseEditorGuideFirst;

  @NonNull
  public final Guideline caseEditorGuideSecond;

  /**
   * Null when absent, in the same way as caseEditorGuideEnd.
   */
  @Nullable
  public final Guideline caseEditorGuideStart;

  @NonNull
  public final Guideline caseEditorGuideThird;

  /**
   * Private, so instances come only from bind, after the required views have been found.
   */
  private EditorBottombarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout caseEditorBottomBar,
      @NonNull ImageButtonWithText caseEditorButtonCancel,
      @NonNull ImageButtonWithText caseEditorButtonDone,
      @NonNull ImageButtonWithText caseEditorButtonRotate,
      @NonNull ImageButtonWithText caseEditorButtonShowhideOverlay,
      @NonNull ImageButtonWithText caseEditorButtonSwap, @Nullable Guideline caseEditorGuideEnd,
      @NonNull Guideline caseEditorGuideFirst, @NonNull Guideline caseEditorGuideSecond,
      @Nullable Guideline caseEditorGuideStart, @NonNull Guideline caseEditorGuideThird) {
    this.rootView = rootView;
    this.caseEditorBottomBar = caseEditorBottomBar;
    this.caseEditorButtonCancel = caseEditorButtonCancel;
    this.caseEditorButtonDone = caseEditorButtonDone;
    this.caseEditorButtonRotate = caseEditorButtonRotate;
    this.caseEditorButtonShowhideOverlay = caseEditorButtonShowhideOverlay;
    this.caseEditorButtonSwap = caseEditorButtonSwap;
    this.caseEditorGuideEnd = caseEditorGuideEnd;
    this.caseEditorGuideFirst = caseEditorGuideFirst;
    this.caseEditorGuideSecond = caseEditorGuideSecond;
    this.caseEditorGuideStart = caseEditorGuideStart;
    this.caseEditorGuideThird = caseEditorGuideThird;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditorBottombarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditorBottombarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. When attachToParent is true, addView below adds the root,
    // and that needs a non-null parent.
    View root = inflater.inflate(R.layout.editor_bottombar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditorBottombarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The root is taken directly as the bottom bar, with no id lookup or missing check. A root
      // that is not a ConstraintLayout throws ClassCastException here, before any child is looked
      // up.
      ConstraintLayout caseEditorBottomBar = (ConstraintLayout) rootView;

      // Required lookups follow field order, and the first absent id is the one the exception
      // names.
      id = R.id.case_editor_button_cancel;
      ImageButtonWithText caseEditorButtonCancel = (ImageButtonWithText) rootView.findViewById(id);
      if (caseEditorButtonCancel == null) {
        break missingId;
      }

      id = R.id.case_editor_button_done;
      ImageButtonWithText caseEditorButtonDone = (ImageButtonWithText) rootView.findViewById(id);
      if (caseEditorButtonDone == null) {
        break missingId;
      }

      id = R.id.case_editor_button_rotate;
      ImageButtonWithText caseEditorButtonRotate = (ImageButtonWithText) rootView.findViewById(id);
      if (caseEditorButtonRotate == null) {
        break missingId;
      }

      id = R.id.case_editor_button_showhide_overlay;
      ImageButtonWithText caseEditorButtonShowhideOverlay = (ImageButtonWithText) rootView.findViewById(id);
      if (caseEditorButtonShowhideOverlay == null) {
        break missingId;
      }

      id = R.id.case_editor_button_swap;
      ImageButtonWithText caseEditorButtonSwap = (ImageButtonWithText) rootView.findViewById(id);
      if (caseEditorButtonSwap == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants.
      Guideline caseEditorGuideEnd = (Guideline) rootView.findViewById(R.id.case_editor_guide_end);

      // id is set only before required lookups, so the optional guide lookup just above never
      // changes which id an error reports.
      id = R.id.case_editor_guide_first;
      Guideline caseEditorGuideFirst = (Guideline) rootView.findViewById(id);
      if (caseEditorGuideFirst == null) {
        break missingId;
      }

      id = R.id.case_editor_guide_second;
      Guideline caseEditorGuideSecond = (Guideline) rootView.findViewById(id);
      if (caseEditorGuideSecond == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants.
      Guideline caseEditorGuideStart = (Guideline) rootView.findViewById(R.id.case_editor_guide_start);

      // As with the first optional guide, the start guide lookup above leaves id untouched, so a
      // later failure here names guide_third.
      id = R.id.case_editor_guide_third;
      Guideline caseEditorGuideThird = (Guideline) rootView.findViewById(id);
      if (caseEditorGuideThird == null) {
        break missingId;
      }

      // Passes the root twice: once as the binding root and once as caseEditorBottomBar.
      return new EditorBottombarBinding((ConstraintLayout) rootView, caseEditorBottomBar,
          caseEditorButtonCancel, caseEditorButtonDone, caseEditorButtonRotate,
          caseEditorButtonShowhideOverlay, caseEditorButtonSwap, caseEditorGuideEnd,
          caseEditorGuideFirst, caseEditorGuideSecond, caseEditorGuideStart, caseEditorGuideThird);
    }
    // Reached only through a break, with id holding the required id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
