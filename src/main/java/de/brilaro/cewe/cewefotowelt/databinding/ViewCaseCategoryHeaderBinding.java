/*
 * Wraps the view_case_category_header layout, whose root is a ViewCaseCategoryHeader with no child
 * views bound. bind only checks the root for null and casts it, so the binding exposes nothing
 * beyond getRoot.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases.ViewCaseCategoryHeader;

public final class ViewCaseCategoryHeaderBinding implements ViewBinding {
  @NonNull
  private final ViewCaseCategoryHeader rootView;

  private ViewCaseCategoryHeaderBinding(@NonNull ViewCaseCategoryHeader rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ViewCaseCategoryHeader getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCaseCategoryHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCaseCategoryHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_case_category_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCaseCategoryHeaderBinding bind(@NonNull View rootView) {
    // Without child lookups, this check alone rejects a null root; a root of another type fails at
    // the cast with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewCaseCategoryHeaderBinding((ViewCaseCategoryHeader) rootView);
  }
}
