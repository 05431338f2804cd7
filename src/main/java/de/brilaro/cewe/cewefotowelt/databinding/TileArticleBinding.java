/*
 * Binds the tile_article layout, whose root is a ViewFixedAspectRatio holding an image frame, an
 * info button with its icon, and title and subtitle text views. Both inflate overloads end in
 * bind, which resolves the five children by id in order and throws a NullPointerException naming
 * the first one missing. The returned instance is immutable and ties all its fields to that one
 * tree.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.cewefotowelt.R;

public final class TileArticleBinding implements ViewBinding {
  /**
   * Typed as ViewFixedAspectRatio; bind casts the root, so a layout with another root type fails
   * with a ClassCastException.
   */
  @NonNull
  private final ViewFixedAspectRatio rootView;

  @NonNull
  public final FrameLayout imageFrame;

  @NonNull
  public final FrameLayout infoButton;

  @NonNull
  public final AppCompatImageView infoIcon;

  @NonNull
  public final TextView productSubtitle;

  @NonNull
  public final TextView productTitle;

  private TileArticleBinding(@NonNull ViewFixedAspectRatio rootView,
      @NonNull FrameLayout imageFrame, @NonNull FrameLayout infoButton,
      @NonNull AppCompatImageView infoIcon, @NonNull TextView productSubtitle,
      @NonNull TextView productTitle) {
    this.rootView = rootView;
    this.imageFrame = imageFrame;
    this.infoButton = infoButton;
    this.infoIcon = infoIcon;
    this.productSubtitle = productSubtitle;
    this.productTitle = productTitle;
  }

  @Override
  @NonNull
  public ViewFixedAspectRatio getRoot() {
    return rootView;
  }

  @NonNull
  public static TileArticleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TileArticleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false so the parent only provides layout params; when attachToParent is true,
    // addView below attaches, which needs a non-null parent.
    View root = inflater.inflate(R.layout.tile_article, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TileArticleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every check breaks out to the shared error path instead of throwing inline, with id carrying
    // the id of the failed lookup.
    missingId: {
      id = R.id.image_frame;
      FrameLayout imageFrame = rootView.findViewById(id);
      if (imageFrame == null) {
        break missingId;
      }

      id = R.id.info_button;
      FrameLayout infoButton = rootView.findViewById(id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.info_icon;
      AppCompatImageView infoIcon = rootView.findViewById(id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.product_subtitle;
      TextView productSubtitle = rootView.findViewById(id);
      if (productSubtitle == null) {
        break missingId;
      }

      id = R.id.product_title;
      TextView productTitle = rootView.findViewById(id);
      if (productTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view, so every field passed is non-null; the
      // root cast comes after them.
      return new TileArticleBinding((ViewFixedAspectRatio) rootView, imageFrame, infoButton,
          infoIcon, productSubtitle, productTitle);
    }
    // For example, a tile without a subtitle breaks at product_subtitle, and the message names
    // that id, not product_title, since lookups stop at the first miss.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
