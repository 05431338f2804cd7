/*
 * Wraps the view_mobilecase_category layout, whose root is itself a ViewTileArticle and has no
 * bound children. inflate creates the tree and bind casts the root into a new holder.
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

public final class ViewMobilecaseCategoryBinding implements ViewBinding {
  @NonNull
  private final ViewTileArticle rootView;

  private ViewMobilecaseCategoryBinding(@NonNull ViewTileArticle rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ViewTileArticle getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMobilecaseCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMobilecaseCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_mobilecase_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMobilecaseCategoryBinding bind(@NonNull View rootView) {
    // No lookup would fail first, so this check is what rejects a null root; a root that is not a
    // ViewTileArticle fails at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewMobilecaseCategoryBinding((ViewTileArticle) rootView);
  }
}
