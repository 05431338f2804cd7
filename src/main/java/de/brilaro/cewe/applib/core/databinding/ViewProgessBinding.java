/*
 * Binds the view_progess layout, which has two text views, a progress bar and an optional
 * AppCompatImageView. The image is looked up before the labeled block and stored even when null,
 * so its absence never aborts bind, unlike the three required lookups. The root is kept as a plain
 * View, so there is no typed-root accessor and no cast of the root.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.cewe.applib.core.R;

public final class ViewProgessBinding {
  @NonNull
  private final View rootView;

  /**
   * Null whenever the bound tree has no view with ID order_success_graphic, so callers must check
   * it before use.
   */
  @Nullable
  public final AppCompatImageView orderSuccessGraphic;

  @NonNull
  public final TextView productDescription;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressDescription;

  private ViewProgessBinding(@NonNull View rootView,
      @Nullable AppCompatImageView orderSuccessGraphic, @NonNull TextView productDescription,
      @NonNull ProgressBar progressBar, @NonNull TextView progressDescription) {
    this.rootView = rootView;
    this.orderSuccessGraphic = orderSuccessGraphic;
    this.productDescription = productDescription;
    this.progressBar = progressBar;
    this.progressDescription = progressDescription;
  }

  @NonNull
  public View getRoot() {
    // Returns the stored root directly, since its declared type is already View.
    return rootView;
  }

  @NonNull
  public static ViewProgessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewProgessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_progess, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewProgessBinding bind(@NonNull View rootView) {
    // Optional view, may be null.
    AppCompatImageView orderSuccessGraphic = rootView.findViewById(R.id.order_success_graphic);
    int id;
    missingId: {
      id = R.id.productDescription;
      TextView productDescription = rootView.findViewById(id);
      if (productDescription == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressDescription;
      TextView progressDescription = rootView.findViewById(id);
      if (progressDescription == null) {
        break missingId;
      }

      // rootView is passed without a cast, so any View type is accepted as root as long as the
      // three required IDs are found beneath it.
      return new ViewProgessBinding(rootView, orderSuccessGraphic, productDescription, progressBar,
          progressDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
