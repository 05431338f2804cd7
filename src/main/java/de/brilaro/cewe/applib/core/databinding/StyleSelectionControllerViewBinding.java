package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionView;

/**
 * A view binding for style_selection_controller_view.
 */
public final class StyleSelectionControllerViewBinding implements ViewBinding {
  /**
   * Root of style_selection_controller_view. getRoot returns this same instance.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * styleSelectionView.
   */
  @NonNull
  public final StyleSelectionView styleSelectionView;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionControllerViewBinding(@NonNull final LinearLayout rootView,
                                              @NonNull
                                              final StyleSelectionView styleSelectionView) {
    this.rootView = rootView;
    this.styleSelectionView = styleSelectionView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StyleSelectionControllerViewBinding inflate(@NonNull final LayoutInflater inflater) {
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
  public static StyleSelectionControllerViewBinding inflate(@NonNull final LayoutInflater inflater,
                                                            @Nullable final ViewGroup parent,
                                                            final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_controller_view, parent, false);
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
  public static StyleSelectionControllerViewBinding bind(@NonNull final View rootView) {
    // Only one view is required, so no labeled block is needed. The id is fixed and the error can
    // name it directly.
    final int id = R.id.styleSelectionView;
    // A null rootView throws NullPointerException here. A view with this id that is not a
    // StyleSelectionView throws ClassCastException at the assignment.
    final StyleSelectionView styleSelectionView = rootView.findViewById(id);
    if (styleSelectionView == null) {
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a LinearLayout. Another root type throws ClassCastException after the
    // lookup succeeds.
    return new StyleSelectionControllerViewBinding((LinearLayout) rootView, styleSelectionView);
  }
}
