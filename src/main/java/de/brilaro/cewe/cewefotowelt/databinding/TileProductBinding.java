/*
 * Binds the tile_product layout: a ViewFixedAspectRatio root with a ViewResourceImage, a
 * FrameLayout and a title TextView. inflate builds the tree and passes it to bind, which finds the
 * three children by id, casts the root and builds an immutable holder. A missing child ends the
 * bind with a NullPointerException naming its id.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

public final class TileProductBinding implements ViewBinding {
  @NonNull
  private final ViewFixedAspectRatio rootView;

  @NonNull
  public final ViewResourceImage productImage;

  /**
   * A FrameLayout container, found by the product_tile_brand_text id.
   */
  @NonNull
  public final FrameLayout productTileBrandText;

  @NonNull
  public final TextView productTitle;

  private TileProductBinding(@NonNull ViewFixedAspectRatio rootView,
      @NonNull ViewResourceImage productImage, @NonNull FrameLayout productTileBrandText,
      @NonNull TextView productTitle) {
    this.rootView = rootView;
    this.productImage = productImage;
    this.productTileBrandText = productTileBrandText;
    this.productTitle = productTitle;
  }

  @Override
  @NonNull
  public ViewFixedAspectRatio getRoot() {
    return rootView;
  }

  @NonNull
  public static TileProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TileProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false applies the parent's layout params to the root; the attach,
    // if any, is done by addView below.
    View root = inflater.inflate(R.layout.tile_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TileProductBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run product_image, product_tile_brand_text, then product_title; the first that
    // returns null breaks out with id set to it.
    missingId: {
      id = R.id.product_image;
      ViewResourceImage productImage = rootView.findViewById(id);
      if (productImage == null) {
        break missingId;
      }

      id = R.id.product_tile_brand_text;
      FrameLayout productTileBrandText = rootView.findViewById(id);
      if (productTileBrandText == null) {
        break missingId;
      }

      id = R.id.product_title;
      TextView productTitle = rootView.findViewById(id);
      if (productTitle == null) {
        break missingId;
      }

      // The root cast happens only after all three children were found, so a missing child is
      // reported before a wrong root type.
      return new TileProductBinding((ViewFixedAspectRatio) rootView, productImage,
          productTileBrandText, productTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
