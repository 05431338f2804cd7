package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib_book.views.ViewPriceInfoTable;

/**
 * A view binding class for the layout file R.layout.photobook_price_popup_view
 */
public final class PhotobookPricePopupViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HtmlTextView disclaimerText;

  @NonNull
  public final ViewPriceInfoTable priceInfo;

  @NonNull
  public final LinearLayout settingsFrame;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private PhotobookPricePopupViewBinding(@NonNull LinearLayout rootView,
      @NonNull HtmlTextView disclaimerText, @NonNull ViewPriceInfoTable priceInfo,
      @NonNull LinearLayout settingsFrame, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.disclaimerText = disclaimerText;
    this.priceInfo = priceInfo;
    this.settingsFrame = settingsFrame;
    this.subtitle = subtitle;
    this.title = title;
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
  public static PhotobookPricePopupViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned root is left unattached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static PhotobookPricePopupViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.photobook_price_popup_view, parent, false);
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
  public static PhotobookPricePopupViewBinding bind(@NonNull View viewRoot) {
    int id;
    // Each step stores its ID in id before the lookup. A break therefore leaves id naming the
    // first missing view, in the order checked here.
    missingId: {
      id = R.id.disclaimer_text;
      HtmlTextView disclaimerText = viewRoot.findViewById(id);
      if (disclaimerText == null) {
        break missingId;
      }

      id = R.id.price_info;
      ViewPriceInfoTable priceInfo = viewRoot.findViewById(id);
      if (priceInfo == null) {
        break missingId;
      }

      id = R.id.settings_frame;
      LinearLayout settingsFrame = viewRoot.findViewById(id);
      if (settingsFrame == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = viewRoot.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = viewRoot.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // If the given root is not a LinearLayout, this throws a ClassCastException rather than the
      // missing-view NullPointerException below.
      return new PhotobookPricePopupViewBinding((LinearLayout) viewRoot, disclaimerText,
          priceInfo, settingsFrame, subtitle, title);
    }
    // Reached only through a break. It turns the numeric ID into its full resource name for the
    // message.
    String missingId = viewRoot.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
