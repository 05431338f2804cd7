package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;

/**
 * A view binding for style_selection_preview_overlay_view.
 */
public final class StyleSelectionPreviewOverlayViewBinding implements ViewBinding {
  /**
   * Root of style_selection_preview_overlay_view. getRoot returns this same instance.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * styleSelectionView.
   */
  @NonNull
  public final StyleSelectionPreviewView styleSelectionView;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionPreviewOverlayViewBinding(@NonNull final ConstraintLayout rootView,
                                                  @NonNull
                                                  final StyleSelectionPreviewView styleSelectionView) {
    this.rootView = rootView;
    this.styleSelectionView = styleSelectionView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StyleSelectionPreviewOverlayViewBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource. Throw {@link NullPointerException} if {@code attachToParent}
   * is true and {@code parent} is null.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   * @param parent
   *     Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that
   *     provides a set of LayoutParams values for root of the returned hierarchy (if {@code attachToParent} is false.)
   * @param attachToParent
   *     Whether the inflated hierarchy should be attached to the parent parameter. If false,
   *     parent is only used to create the correct subclass of LayoutParams for the root view in the XML.
   */
  @NonNull
  public static StyleSelectionPreviewOverlayViewBinding inflate(@NonNull final LayoutInflater inflater,
                                                                @Nullable final ViewGroup parent,
                                                                final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_preview_overlay_view, parent, false);
    // A null parent with attachToParent true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind a view hierarchy. Throw {@link NullPointerException} if {@code rootView} is null or a required view is missing.
   *
   * @param rootView
   *     View root of the hierarchy to bind.
   */
  @NonNull
  public static StyleSelectionPreviewOverlayViewBinding bind(@NonNull final View rootView) {
    // Only one view is required, so the id is fixed and the error can name it directly, without a
    // labeled block.
    final int id = R.id.styleSelectionView;
    // Here the view under this id must be a StyleSelectionPreviewView. Another type throws
    // ClassCastException at the assignment, and a null rootView throws NullPointerException.
    final StyleSelectionPreviewView styleSelectionView = rootView.findViewById(id);
    if (styleSelectionView == null) {
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a ConstraintLayout. Another root type throws ClassCastException after the
    // lookup succeeds.
    return new StyleSelectionPreviewOverlayViewBinding((ConstraintLayout) rootView, styleSelectionView);
  }
}
