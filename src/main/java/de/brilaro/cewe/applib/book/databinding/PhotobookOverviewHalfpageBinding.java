/*
 * Binds one half page of the photobook overview from the photobook_overview_halfpage layout: a
 * LinearLayout root holding a folding view, an image, an info text and a page decoration. All four
 * children are required and are checked in that order, so a NullPointerException from bind names
 * the first missing one by its resource name. inflate creates a detached root, adds it to a parent
 * only on request, and binds it.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.overview.PageDecoration;

public final class PhotobookOverviewHalfpageBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a plain View, so a view of any type with the folding id satisfies the lookup.
   */
  @NonNull
  public final View folding;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final PageDecoration pageDecoration;

  private PhotobookOverviewHalfpageBinding(@NonNull LinearLayout rootView, @NonNull View folding,
      @NonNull ImageView image, @NonNull TextView infoText,
      @NonNull PageDecoration pageDecoration) {
    this.rootView = rootView;
    this.folding = folding;
    this.image = image;
    this.infoText = infoText;
    this.pageDecoration = pageDecoration;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookOverviewHalfpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookOverviewHalfpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, which keeps the LinearLayout as the returned view; parent only
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.photobook_overview_halfpage, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookOverviewHalfpageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Example: if folding and image are found but info_text is not, id holds R.id.info_text at the
    // break.
    missingId: {
      id = R.id.folding;
      View folding = rootView.findViewById(id);
      if (folding == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = rootView.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.page_decoration;
      PageDecoration pageDecoration = rootView.findViewById(id);
      if (pageDecoration == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new PhotobookOverviewHalfpageBinding((LinearLayout) rootView, folding, image, infoText,
          pageDecoration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
