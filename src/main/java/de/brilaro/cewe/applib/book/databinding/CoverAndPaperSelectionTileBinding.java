/*
 * Binds the cover_and_paper_selection_tile layout: a RelativeLayout root holding a checkbox,
 * description, price and text views, and a UniImage with a separate CardView box. The inflate
 * overloads funnel into bind. bind finds six children by id in a fixed order and fails on the
 * first one missing. The root is exposed twice, through getRoot and as
 * coverAndPaperSelectionLayout, and both are the same object.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.uni_image.UniImage;

public final class CoverAndPaperSelectionTileBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatCheckBox coverAndPaperSelectionCheckbox;

  @NonNull
  public final AppCompatTextView coverAndPaperSelectionDescription;

  @NonNull
  public final UniImage coverAndPaperSelectionImage;

  /**
   * Its id is looked up on its own, apart from coverAndPaperSelectionImage. bind does not check
   * that the image actually sits inside this box.
   */
  @NonNull
  public final CardView coverAndPaperSelectionImageBox;

  /**
   * This is not a separate child. bind assigns the root view itself here, so any change made
   * through this field also affects what getRoot returns.
   */
  @NonNull
  public final RelativeLayout coverAndPaperSelectionLayout;

  @NonNull
  public final AppCompatTextView coverAndPaperSelectionPrice;

  @NonNull
  public final AppCompatTextView coverAndPaperSelectionText;

  private CoverAndPaperSelectionTileBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatCheckBox coverAndPaperSelectionCheckbox,
      @NonNull AppCompatTextView coverAndPaperSelectionDescription,
      @NonNull UniImage coverAndPaperSelectionImage,
      @NonNull CardView coverAndPaperSelectionImageBox,
      @NonNull RelativeLayout coverAndPaperSelectionLayout,
      @NonNull AppCompatTextView coverAndPaperSelectionPrice,
      @NonNull AppCompatTextView coverAndPaperSelectionText) {
    this.rootView = rootView;
    this.coverAndPaperSelectionCheckbox = coverAndPaperSelectionCheckbox;
    this.coverAndPaperSelectionDescription = coverAndPaperSelectionDescription;
    this.coverAndPaperSelectionImage = coverAndPaperSelectionImage;
    this.coverAndPaperSelectionImageBox = coverAndPaperSelectionImageBox;
    this.coverAndPaperSelectionLayout = coverAndPaperSelectionLayout;
    this.coverAndPaperSelectionPrice = coverAndPaperSelectionPrice;
    this.coverAndPaperSelectionText = coverAndPaperSelectionText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CoverAndPaperSelectionTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CoverAndPaperSelectionTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is built detached so that parent's layout params apply. It is added to parent only
    // when attachToParent is true, and then bound.
    View root = inflater.inflate(R.layout.cover_and_paper_selection_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CoverAndPaperSelectionTileBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    // Lookups run in the order checkbox, description, image, image box, price, text. For example,
    // a layout lacking both the image and the price reports cover_and_paper_selection_image,
    // because the image is checked first.
    missingId: {
      id = R.id.cover_and_paper_selection_checkbox;
      AppCompatCheckBox coverAndPaperSelectionCheckbox = rootView.findViewById(id);
      if (coverAndPaperSelectionCheckbox == null) {
        break missingId;
      }

      id = R.id.cover_and_paper_selection_description;
      AppCompatTextView coverAndPaperSelectionDescription = rootView.findViewById(id);
      if (coverAndPaperSelectionDescription == null) {
        break missingId;
      }

      id = R.id.cover_and_paper_selection_image;
      UniImage coverAndPaperSelectionImage = rootView.findViewById(id);
      if (coverAndPaperSelectionImage == null) {
        break missingId;
      }

      id = R.id.cover_and_paper_selection_image_box;
      CardView coverAndPaperSelectionImageBox = rootView.findViewById(id);
      if (coverAndPaperSelectionImageBox == null) {
        break missingId;
      }

      // The layout field takes the root directly, with no findViewById and no null check. id is
      // left unchanged here, so a later missing view still reports its own id.
      RelativeLayout coverAndPaperSelectionLayout = (RelativeLayout) rootView;

      id = R.id.cover_and_paper_selection_price;
      AppCompatTextView coverAndPaperSelectionPrice = rootView.findViewById(id);
      if (coverAndPaperSelectionPrice == null) {
        break missingId;
      }

      id = R.id.cover_and_paper_selection_text;
      AppCompatTextView coverAndPaperSelectionText = rootView.findViewById(id);
      if (coverAndPaperSelectionText == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout both here and for the layout field above. A root of
      // another type throws ClassCastException at that earlier cast, before the price and text
      // views are even looked up.
      return new CoverAndPaperSelectionTileBinding((RelativeLayout) rootView,
          coverAndPaperSelectionCheckbox, coverAndPaperSelectionDescription,
          coverAndPaperSelectionImage, coverAndPaperSelectionImageBox, coverAndPaperSelectionLayout,
          coverAndPaperSelectionPrice, coverAndPaperSelectionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
