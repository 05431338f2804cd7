/*
 * Wraps the photobook_price_popup_bubble_content layout, whose root is a PhotobookPricePopupView
 * and which exposes no child views. inflate creates a detached root and adds it to a parent only
 * on request. bind only checks for null and casts.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.PricePopup.PhotobookPricePopupView;

public final class PhotobookPricePopupBubbleContentBinding {
  @NonNull
  private final PhotobookPricePopupView rootView;

  private PhotobookPricePopupBubbleContentBinding(@NonNull PhotobookPricePopupView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public PhotobookPricePopupView getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookPricePopupBubbleContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookPricePopupBubbleContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the result is the popup view itself and not parent.
    View root = inflater.inflate(R.layout.photobook_price_popup_bubble_content, parent, false);
    // A null parent combined with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookPricePopupBubbleContentBinding bind(@NonNull View rootView) {
    // No lookup follows, so this check is the only thing that rejects a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a PhotobookPricePopupView.
    return new PhotobookPricePopupBubbleContentBinding((PhotobookPricePopupView) rootView);
  }
}
