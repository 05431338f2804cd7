package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * A view binding for style_selection_adapter_more_view.
 */
public final class StyleSelectionAdapterMoreViewBinding implements ViewBinding {
  /**
   * Root of style_selection_adapter_more_view. getRoot returns this same instance.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * moreIcon.
   */
  @NonNull
  public final AppCompatImageView moreIcon;

  /**
   * moreText.
   */
  @NonNull
  public final TextView moreText;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionAdapterMoreViewBinding(@NonNull final FrameLayout rootView,
                                               @NonNull final AppCompatImageView moreIcon, @NonNull final TextView moreText) {
    this.rootView = rootView;
    this.moreIcon = moreIcon;
    this.moreText = moreText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StyleSelectionAdapterMoreViewBinding inflate(@NonNull final LayoutInflater inflater) {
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
  public static StyleSelectionAdapterMoreViewBinding inflate(@NonNull final LayoutInflater inflater,
                                                             @Nullable final ViewGroup parent,
                                                             final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_adapter_more_view, parent, false);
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
  public static StyleSelectionAdapterMoreViewBinding bind(@NonNull final View rootView) {
    // After a break, id names the first missing view. When both are absent, the error reports
    // moreIcon.
    int id;
    missingId: {
      // A null rootView throws NullPointerException on this first lookup. A moreIcon view that is
      // not an AppCompatImageView throws ClassCastException at the assignment.
      id = R.id.moreIcon;
      final AppCompatImageView moreIcon = rootView.findViewById(id);
      if (moreIcon == null) {
        break missingId;
      }

      id = R.id.moreText;
      final TextView moreText = rootView.findViewById(id);
      if (moreText == null) {
        break missingId;
      }

      // The root must be a FrameLayout. Another root type throws ClassCastException after both
      // lookups succeed.
      return new StyleSelectionAdapterMoreViewBinding((FrameLayout) rootView, moreIcon, moreText);
    }
    // Reached only through a break. The message carries the full resource name of the missing id.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
