/*
 * Binds the order success information tile: a linear root with headline and text views for an
 * order number and for a description. inflate creates the tree and forwards it to bind. bind
 * checks the four text views in a fixed order and throws on the first one absent, then reuses the
 * root itself as the tile container. As a result, vcsTileInformation and getRootView refer to the
 * same object.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

@SuppressWarnings("all")
public final class OrderSuccessTileInformationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView vcsDescriptionHeadline;

  @NonNull
  public final TextView vcsDescriptionMailText;

  @NonNull
  public final TextView vcsOrderNumberHeadline;

  @NonNull
  public final TextView vcsOrderNumberText;

  /**
   * Same object as rootView, because bind casts the root instead of searching for a child.
   */
  @NonNull
  public final LinearLayout vcsTileInformation;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private OrderSuccessTileInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView vcsDescriptionHeadline, @NonNull TextView vcsDescriptionMailText,
      @NonNull TextView vcsOrderNumberHeadline, @NonNull TextView vcsOrderNumberText,
      @NonNull LinearLayout vcsTileInformation) {
    this.rootView = rootView;
    this.vcsDescriptionHeadline = vcsDescriptionHeadline;
    this.vcsDescriptionMailText = vcsDescriptionMailText;
    this.vcsOrderNumberHeadline = vcsOrderNumberHeadline;
    this.vcsOrderNumberText = vcsOrderNumberText;
    this.vcsTileInformation = vcsTileInformation;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static OrderSuccessTileInformationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderSuccessTileInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.order_success_tile_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderSuccessTileInformationBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      // The description headline is checked first, so when several text views are missing the
      // exception names vcs_description_headline.
      id = R.id.vcs_description_headline;
      TextView vcsDescriptionHeadline = (TextView) rootView.findViewById(id);
      if (vcsDescriptionHeadline == null) {
        break missingId;
      }

      id = R.id.vcs_description_mail_text;
      TextView vcsDescriptionMailText = (TextView) rootView.findViewById(id);
      if (vcsDescriptionMailText == null) {
        break missingId;
      }

      id = R.id.vcs_order_number_headline;
      TextView vcsOrderNumberHeadline = (TextView) rootView.findViewById(id);
      if (vcsOrderNumberHeadline == null) {
        break missingId;
      }

      id = R.id.vcs_order_number_text;
      TextView vcsOrderNumberText = (TextView) rootView.findViewById(id);
      if (vcsOrderNumberText == null) {
        break missingId;
      }

      // There is no lookup and no id update here, so this step can never trigger the exception,
      // though the cast throws ClassCastException for a non-LinearLayout root.
      LinearLayout vcsTileInformation = (LinearLayout) rootView;

      // The root is passed twice, once as rootView and once as vcsTileInformation.
      return new OrderSuccessTileInformationBinding((LinearLayout) rootView,
          vcsDescriptionHeadline, vcsDescriptionMailText, vcsOrderNumberHeadline,
          vcsOrderNumberText, vcsTileInformation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // id is last set by the order number text lookup, so a failure after the root cast is not
    // possible and the message names one of the four text ids.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
