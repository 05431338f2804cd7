/*
 * Binds a layout whose root is a MaskedFrameLayout holding one icon view. inflate creates
 * R.layout.design_feature_view and hands it to bind. bind either returns a binding with the icon
 * set or throws a NullPointerException naming the missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;

public final class DesignFeatureViewBinding {
  @NonNull
  private final MaskedFrameLayout rootView;

  @NonNull
  public final AppCompatImageView designFeatureIcon;

  private DesignFeatureViewBinding(@NonNull MaskedFrameLayout rootView,
      @NonNull AppCompatImageView designFeatureIcon) {
    this.rootView = rootView;
    this.designFeatureIcon = designFeatureIcon;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  /**
   * Returns the root with its MaskedFrameLayout type, for callers that need more than a View.
   */
  @NonNull
  public MaskedFrameLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static DesignFeatureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent is required, because the root is added to it only after
   * inflation.
   */
  @NonNull
  public static DesignFeatureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.design_feature_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaskedFrameLayout containing the designFeatureIcon id. A wrong root type
   * makes the cast fail with ClassCastException.
   */
  @NonNull
  public static DesignFeatureViewBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, id can only ever be R.id.designFeatureIcon when the block is left
    // early.
    missingId: {
      id = R.id.designFeatureIcon;
      AppCompatImageView designFeatureIcon = rootView.findViewById(id);
      if (designFeatureIcon == null) {
        break missingId;
      }

      return new DesignFeatureViewBinding((MaskedFrameLayout) rootView, designFeatureIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
