/*
 * Binds one option row of the price popup from the photobook_price_popup_option layout: a
 * RelativeLayout root with a forward icon, a description, an option name and an option value. All
 * four children are required and are checked in that order, and bind throws a NullPointerException
 * naming the first one missing. inflate creates a detached root, optionally adds it to a parent,
 * and binds it.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;

public final class PhotobookPricePopupOptionBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Uses the same id as the forward icon of the config option row, but typed here as a plain
   * ImageView.
   */
  @NonNull
  public final ImageView configOptionForwardicon;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView optionName;

  @NonNull
  public final TextView optionValue;

  private PhotobookPricePopupOptionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView configOptionForwardicon, @NonNull TextView description,
      @NonNull TextView optionName, @NonNull TextView optionValue) {
    this.rootView = rootView;
    this.configOptionForwardicon = configOptionForwardicon;
    this.description = description;
    this.optionName = optionName;
    this.optionValue = optionValue;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookPricePopupOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookPricePopupOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the RelativeLayout root is returned and bound whether or not it is
    // attached below.
    View root = inflater.inflate(R.layout.photobook_price_popup_option, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookPricePopupOptionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Example: if the first three views are found but option_value is missing, id holds
    // R.id.option_value at the break, and the message carries its resource name.
    missingId: {
      id = R.id.config_option_forwardicon;
      ImageView configOptionForwardicon = rootView.findViewById(id);
      if (configOptionForwardicon == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.option_name;
      TextView optionName = rootView.findViewById(id);
      if (optionName == null) {
        break missingId;
      }

      id = R.id.option_value;
      TextView optionValue = rootView.findViewById(id);
      if (optionValue == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new PhotobookPricePopupOptionBinding((RelativeLayout) rootView,
          configOptionForwardicon, description, optionName, optionValue);
    }
    // Resolves the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
