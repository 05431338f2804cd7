/*
 * Binds the views of one configuration option row from the photobook_config_overview_option
 * layout, whose root must be a RelativeLayout. The row has name, choice and description texts plus
 * a forward icon and forward text, with an optional inner layout, image and image frame. Callers
 * either inflate a fresh row, optionally adding it to a parent, or bind an existing row view. bind
 * checks the required views in field order and throws a NullPointerException naming the first one
 * missing, while the optional views are stored as null when absent.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.uni_image.UniImage;

public final class PhotobookConfigOverviewOptionBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when the row has no config_layout view; the image and its frame below follow the same
   * rule.
   */
  @Nullable
  public final RelativeLayout configLayout;

  @NonNull
  public final AppCompatTextView configOptionChoice;

  @NonNull
  public final AppCompatTextView configOptionDescription;

  @NonNull
  public final AppCompatImageView configOptionForwardicon;

  @NonNull
  public final AppCompatTextView configOptionForwardtext;

  @Nullable
  public final UniImage configOptionImage;

  @Nullable
  public final CardView configOptionImageframe;

  @NonNull
  public final AppCompatTextView configOptionName;

  private PhotobookConfigOverviewOptionBinding(@NonNull RelativeLayout rootView,
      @Nullable RelativeLayout configLayout, @NonNull AppCompatTextView configOptionChoice,
      @NonNull AppCompatTextView configOptionDescription,
      @NonNull AppCompatImageView configOptionForwardicon,
      @NonNull AppCompatTextView configOptionForwardtext, @Nullable UniImage configOptionImage,
      @Nullable CardView configOptionImageframe, @NonNull AppCompatTextView configOptionName) {
    this.rootView = rootView;
    this.configLayout = configLayout;
    this.configOptionChoice = configOptionChoice;
    this.configOptionDescription = configOptionDescription;
    this.configOptionForwardicon = configOptionForwardicon;
    this.configOptionForwardtext = configOptionForwardtext;
    this.configOptionImage = configOptionImage;
    this.configOptionImageframe = configOptionImageframe;
    this.configOptionName = configOptionName;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a detached row with no parent layout parameters; the caller can add it to a parent
   * later.
   */
  @NonNull
  public static PhotobookConfigOverviewOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookConfigOverviewOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the row can take layout parameters from parent without being added
    // yet; adding happens below only when attachToParent is true.
    View root = inflater.inflate(R.layout.photobook_config_overview_option, parent, false);
    // When this is true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookConfigOverviewOptionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      // config_layout is optional, so this lookup has no null check and cannot trigger the break.
      id = R.id.config_layout;
      RelativeLayout configLayout = rootView.findViewById(id);

      id = R.id.config_option_choice;
      AppCompatTextView configOptionChoice = rootView.findViewById(id);
      if (configOptionChoice == null) {
        break missingId;
      }

      id = R.id.config_option_description;
      AppCompatTextView configOptionDescription = rootView.findViewById(id);
      if (configOptionDescription == null) {
        break missingId;
      }

      id = R.id.config_option_forwardicon;
      AppCompatImageView configOptionForwardicon = rootView.findViewById(id);
      if (configOptionForwardicon == null) {
        break missingId;
      }

      id = R.id.config_option_forwardtext;
      AppCompatTextView configOptionForwardtext = rootView.findViewById(id);
      if (configOptionForwardtext == null) {
        break missingId;
      }

      // The image and its frame are optional too; the next checked view is the name.
      id = R.id.config_option_image;
      UniImage configOptionImage = rootView.findViewById(id);

      id = R.id.config_option_imageframe;
      CardView configOptionImageframe = rootView.findViewById(id);

      id = R.id.config_option_name;
      AppCompatTextView configOptionName = rootView.findViewById(id);
      if (configOptionName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout, even when every
      // child view was found.
      return new PhotobookConfigOverviewOptionBinding((RelativeLayout) rootView, configLayout,
          configOptionChoice, configOptionDescription, configOptionForwardicon,
          configOptionForwardtext, configOptionImage, configOptionImageframe, configOptionName);
    }
    // Example: if config_option_choice is missing, id still equals R.id.config_option_choice here
    // and its full resource name ends up in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
