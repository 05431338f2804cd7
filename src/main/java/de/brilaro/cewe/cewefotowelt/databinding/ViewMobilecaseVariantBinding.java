/*
 * Wraps the view_mobilecase_variant layout, whose root is a ViewTileArticle. No children are
 * looked up, so the binding simply holds and returns that root. Both inflate overloads inflate the
 * layout and hand the result to bind.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;

public final class ViewMobilecaseVariantBinding implements ViewBinding {
  @NonNull
  private final ViewTileArticle rootView;

  private ViewMobilecaseVariantBinding(@NonNull ViewTileArticle rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ViewTileArticle getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMobilecaseVariantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMobilecaseVariantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent supply layout params; attaching
    // happens on the following lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_mobilecase_variant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMobilecaseVariantBinding bind(@NonNull View rootView) {
    // Fails immediately on a null root, naming the parameter in the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any view type other than ViewTileArticle.
    return new ViewMobilecaseVariantBinding((ViewTileArticle) rootView);
  }
}
