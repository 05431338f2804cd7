package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionDesignFeatureExplanationView;

import java.util.Objects;

/**
 * A view binding for style_selection_design_feature_explanation_view_adapter.
 */
public final class StyleSelectionDesignFeatureExplanationViewAdapterBinding implements ViewBinding {
  /**
   * The root is the custom view itself. This layout binds no child views.
   */
  @NonNull
  private final StyleSelectionDesignFeatureExplanationView rootView;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionDesignFeatureExplanationViewAdapterBinding(@NonNull final StyleSelectionDesignFeatureExplanationView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public StyleSelectionDesignFeatureExplanationView getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StyleSelectionDesignFeatureExplanationViewAdapterBinding inflate(@NonNull final LayoutInflater inflater) {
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
  public static StyleSelectionDesignFeatureExplanationViewAdapterBinding inflate(@NonNull final LayoutInflater inflater,
                                                                                 @Nullable final ViewGroup parent,
                                                                                 final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_design_feature_explanation_view_adapter, parent, false);
    // A null parent with attachToParent true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind a view hierarchy. Throw {@link NullPointerException} if {@code rootView} is null.
   *
   * @param rootView
   *     View root of the hierarchy to bind.
   */
  @NonNull
  public static StyleSelectionDesignFeatureExplanationViewAdapterBinding bind(@NonNull final View rootView) {
    // No lookup dereferences rootView, and casting null succeeds. Without this check a null would
    // reach the @NonNull field.
    Objects.requireNonNull(rootView, "rootView");
    // The root must be a StyleSelectionDesignFeatureExplanationView. Any other type throws
    // ClassCastException.
    return new StyleSelectionDesignFeatureExplanationViewAdapterBinding((StyleSelectionDesignFeatureExplanationView) rootView);
  }
}
