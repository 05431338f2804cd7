/*
 * Binds a small layout made of a description text and an icon under a LinearLayout root. inflate
 * builds R.layout.design_feature_detail_view and delegates to bind, which finds both children by
 * id. If either child is missing, bind throws with that child's resource name instead of returning
 * a binding.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.cewe.applib.core.R;

public final class DesignFeatureDetailViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView designFeatureDescription;

  @NonNull
  public final AppCompatImageView designFeatureIcon;

  private DesignFeatureDetailViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView designFeatureDescription, @NonNull AppCompatImageView designFeatureIcon) {
    this.rootView = rootView;
    this.designFeatureDescription = designFeatureDescription;
    this.designFeatureIcon = designFeatureIcon;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static DesignFeatureDetailViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null. The view is attached through addView only
   * after it has been inflated unattached.
   */
  @NonNull
  public static DesignFeatureDetailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.design_feature_detail_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The description is checked first. If both views are missing, the error names
   * designFeatureDescription, because the icon is never looked up.
   */
  @NonNull
  public static DesignFeatureDetailViewBinding bind(@NonNull View rootView) {
    // Holds the id being searched for, so the exception can name it after the block exits.
    int id;
    missingId: {
      id = R.id.designFeatureDescription;
      TextView designFeatureDescription = rootView.findViewById(id);
      if (designFeatureDescription == null) {
        break missingId;
      }

      id = R.id.designFeatureIcon;
      AppCompatImageView designFeatureIcon = rootView.findViewById(id);
      if (designFeatureIcon == null) {
        break missingId;
      }

      // Casting rootView to LinearLayout throws ClassCastException if the passed view has another
      // type.
      return new DesignFeatureDetailViewBinding((LinearLayout) rootView, designFeatureDescription,
          designFeatureIcon);
    }
    // Converts the stored id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
