package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.uni_image.UniImage;

import java.util.Objects;

/**
 * A view binding for style_selection_preview_image_view.
 */
public final class StyleSelectionPreviewImageViewBinding implements ViewBinding {
  /**
   * rootView and imageView always refer to the same UniImage instance.
   */
  @NonNull
  private final UniImage rootView;

  /**
   * imageView.
   */
  @NonNull
  public final UniImage imageView;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionPreviewImageViewBinding(@NonNull final UniImage rootView,
                                                @NonNull final UniImage imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public UniImage getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StyleSelectionPreviewImageViewBinding inflate(@NonNull final LayoutInflater inflater) {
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
  public static StyleSelectionPreviewImageViewBinding inflate(@NonNull final LayoutInflater inflater,
                                                              @Nullable final ViewGroup parent,
                                                              final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_preview_image_view, parent, false);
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
  public static StyleSelectionPreviewImageViewBinding bind(@NonNull final View rootView) {
    // No lookup dereferences rootView, and casting null succeeds. This check keeps null out of
    // both @NonNull fields.
    Objects.requireNonNull(rootView, "rootView");
    // The same root fills both fields. A root that is not a UniImage throws ClassCastException.
    return new StyleSelectionPreviewImageViewBinding((UniImage) rootView, (UniImage) rootView);
  }
}
