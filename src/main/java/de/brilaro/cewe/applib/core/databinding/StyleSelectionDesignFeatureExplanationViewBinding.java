package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

/**
 * A view binding for style_selection_design_feature_explanation_view.
 */
public final class StyleSelectionDesignFeatureExplanationViewBinding implements ViewBinding {
  /**
   * rootView and designFeatures always refer to the same LinearLayout instance.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * designFeatures.
   */
  @NonNull
  public final LinearLayout designFeatures;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionDesignFeatureExplanationViewBinding(@NonNull final LinearLayout rootView,
                                                            @NonNull
                                                            final LinearLayout designFeatures) {
    this.rootView = rootView;
    this.designFeatures = designFeatures;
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
  public static StyleSelectionDesignFeatureExplanationViewBinding inflate(@NonNull final LayoutInflater inflater) {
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
  public static StyleSelectionDesignFeatureExplanationViewBinding inflate(@NonNull final LayoutInflater inflater,
                                                                          @Nullable final ViewGroup parent,
                                                                          final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_design_feature_explanation_view, parent, false);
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
  public static StyleSelectionDesignFeatureExplanationViewBinding bind(@NonNull final View rootView) {
    // No findViewById call dereferences rootView, and casting null succeeds. This check keeps null
    // out of both @NonNull fields.
    Objects.requireNonNull(rootView, "rootView");
    // The same root fills both fields. A root that is not a LinearLayout throws
    // ClassCastException.
    return new StyleSelectionDesignFeatureExplanationViewBinding((LinearLayout) rootView, (LinearLayout) rootView);
  }
}
