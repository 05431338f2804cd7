package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.BaseFrame;
import de.brilaro.cewe.applib_book.views.ViewPriceInfoTable;

/**
 * A view binding class for the layout file R.layout.photobook_price_simple_popup_view
 */
public final class PhotobookPriceSimplePopupViewBinding {
  /**
   * The root is kept private and exposed through getRoot, while the child views are public fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView disclaimerText;

  @NonNull
  public final ViewPriceInfoTable priceInfo;

  @NonNull
  public final BaseFrame priceInfoBaseFrame;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView totalPriceText;

  private PhotobookPriceSimplePopupViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView disclaimerText, @NonNull ViewPriceInfoTable priceInfo,
      @NonNull BaseFrame priceInfoBaseFrame, @NonNull TextView subtitle,
      @NonNull TextView totalPriceText) {
    this.rootView = rootView;
    this.disclaimerText = disclaimerText;
    this.priceInfo = priceInfo;
    this.priceInfoBaseFrame = priceInfoBaseFrame;
    this.subtitle = subtitle;
    this.totalPriceText = totalPriceText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static PhotobookPriceSimplePopupViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root comes back detached and without layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static PhotobookPriceSimplePopupViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.photobook_price_simple_popup_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the given view to a view binding object.
   * This method assumes, that the given view conforms to the appropriate xml layout structure.
   * If a required child view cannot be found in the given view, a {@link NullPointerException} is thrown.
   */
  @NonNull
  public static PhotobookPriceSimplePopupViewBinding bind(@NonNull View viewRoot) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path, with id still set
    // to the ID that was not found.
    missingId: {
      id = R.id.disclaimer_text;
      TextView disclaimerText = viewRoot.findViewById(id);
      if (disclaimerText == null) {
        break missingId;
      }

      id = R.id.price_info;
      ViewPriceInfoTable priceInfo = viewRoot.findViewById(id);
      if (priceInfo == null) {
        break missingId;
      }

      id = R.id.price_info_base_frame;
      // The result is assigned to the declared type. A view of another class with this ID fails
      // with a ClassCastException, not the missing-view error.
      BaseFrame priceInfoBaseFrame = viewRoot.findViewById(id);
      if (priceInfoBaseFrame == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = viewRoot.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.total_price_text;
      TextView totalPriceText = viewRoot.findViewById(id);
      if (totalPriceText == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; only its descendants are null-checked.
      return new PhotobookPriceSimplePopupViewBinding((LinearLayout) viewRoot, disclaimerText,
          priceInfo, priceInfoBaseFrame, subtitle, totalPriceText);
    }
    String missingId = viewRoot.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
