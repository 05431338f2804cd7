package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.task.styleselection.SelectionIconView;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;

/**
 * A view binding for style_selection_adapter_fixed_width_view.
 */
public final class StyleSelectionAdapterFixedWidthViewBinding implements ViewBinding {
  /**
   * rootView and aspectView always refer to the same ViewFixedAspectRatio instance.
   */
  @NonNull
  private final ViewFixedAspectRatio rootView;

  /**
   * aspectView.
   */
  @NonNull
  public final ViewFixedAspectRatio aspectView;

  /**
   * previewView.
   */
  @NonNull
  public final StyleSelectionPreviewView previewView;

  /**
   * selectionIcon.
   */
  @NonNull
  public final SelectionIconView selectionIcon;

  /**
   * prevents instantiation without reflection.
   */
  private StyleSelectionAdapterFixedWidthViewBinding(@NonNull final ViewFixedAspectRatio rootView,
                                                     @NonNull final ViewFixedAspectRatio aspectView,
                                                     @NonNull
                                                     final StyleSelectionPreviewView previewView,
                                                     @NonNull
                                                     final SelectionIconView selectionIcon) {
    this.rootView = rootView;
    this.aspectView = aspectView;
    this.previewView = previewView;
    this.selectionIcon = selectionIcon;
  }

  @Override
  @NonNull
  public ViewFixedAspectRatio getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the specified xml resource without attaching it to a parent.
   *
   * @param inflater
   *     LayoutInflater to use to inflate the new view hierarchy.
   */
  @NonNull
  public static StyleSelectionAdapterFixedWidthViewBinding inflate(@NonNull final LayoutInflater inflater) {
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
  public static StyleSelectionAdapterFixedWidthViewBinding inflate(@NonNull final LayoutInflater inflater,
                                                                   @Nullable final ViewGroup parent,
                                                                   final boolean attachToParent) {
    // Inflates unattached so that the layout root is returned rather than the parent. The parent
    // only supplies LayoutParams.
    View root = inflater.inflate(R.layout.style_selection_adapter_fixed_width_view, parent, false);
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
  public static StyleSelectionAdapterFixedWidthViewBinding bind(@NonNull final View rootView) {
    // After a break, id names the first missing view: previewView is checked before selectionIcon.
    int id;
    missingId: {
      // aspectView is the root itself, not a child lookup. This cast runs before any id check, so
      // a root of another type throws ClassCastException before a missing child is reported. A
      // null root passes the cast but fails at the next findViewById.
      final ViewFixedAspectRatio aspectView = (ViewFixedAspectRatio) rootView;
      id = R.id.previewView;
      final StyleSelectionPreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.selectionIcon;
      final SelectionIconView selectionIcon = rootView.findViewById(id);
      if (selectionIcon == null) {
        break missingId;
      }

      // Repeats the cast from the top of the block, so it cannot fail once that cast succeeded.
      return new StyleSelectionAdapterFixedWidthViewBinding((ViewFixedAspectRatio) rootView, aspectView, previewView,
          selectionIcon);
    }
    // Reached only through a break. The message carries the full resource name of the missing id.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
