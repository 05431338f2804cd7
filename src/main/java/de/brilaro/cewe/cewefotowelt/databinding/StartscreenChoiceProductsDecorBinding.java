/*
 * Binds the startscreen_choice_products_decor layout, where only image must exist and clientArea
 * and both customer care lines are looked up but may be null. The root is kept as a plain View, so
 * bind works whatever type the layout root has. inflate builds the tree and passes it to bind.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;

public final class StartscreenChoiceProductsDecorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null when the inflated layout has no client_area view, so callers must check before use.
   */
  @Nullable
  public final LinearLayout clientArea;

  @Nullable
  public final TextView customerCareFirstLine;

  @Nullable
  public final TextView customerCareSecondLine;

  @NonNull
  public final ImageView image;

  /**
   * Takes the nullable children as given; only image is guaranteed non-null by bind.
   */
  private StartscreenChoiceProductsDecorBinding(@NonNull View rootView,
      @Nullable LinearLayout clientArea, @Nullable TextView customerCareFirstLine,
      @Nullable TextView customerCareSecondLine, @NonNull ImageView image) {
    this.rootView = rootView;
    this.clientArea = clientArea;
    this.customerCareFirstLine = customerCareFirstLine;
    this.customerCareSecondLine = customerCareSecondLine;
    this.image = image;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StartscreenChoiceProductsDecorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartscreenChoiceProductsDecorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.startscreen_choice_products_decor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartscreenChoiceProductsDecorBinding bind(@NonNull View rootView) {
    // Only the image is required; the other views may be absent in some layout variants.
    LinearLayout clientArea = rootView.findViewById(R.id.client_area);

    // Like clientArea, a failed lookup is kept as null instead of stopping the bind.
    TextView customerCareFirstLine = rootView.findViewById(R.id.customer_care_first_line);

    TextView customerCareSecondLine = rootView.findViewById(R.id.customer_care_second_line);

    // Looked up last, so the optional lookups always run even when this one then fails.
    ImageView image = rootView.findViewById(R.id.image);
    if (image == null) {
      // Resolves the id to its resource name for the exception text.
      String missingId = rootView.getResources().getResourceName(R.id.image);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new StartscreenChoiceProductsDecorBinding(rootView, clientArea,
        customerCareFirstLine, customerCareSecondLine, image);
  }
}
