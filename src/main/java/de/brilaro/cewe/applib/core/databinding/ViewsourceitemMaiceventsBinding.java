/*
 * Wraps an inflated source-item card layout and hands out typed references to its icon, its name
 * and description text and its preview row. The layout can be inflated and bound in one step, or
 * an existing view can be bound. Every child is resolved once in bind, so callers never call
 * findViewById themselves.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ViewsourceitemMaiceventsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView iconBackground;

  @NonNull
  public final LinearLayout previews;

  @NonNull
  public final TextView sourceDescription;

  @NonNull
  public final ImageView sourceIcon;

  @NonNull
  public final TextView sourceName;

  private ViewsourceitemMaiceventsBinding(@NonNull CardView rootView, @NonNull CardView card,
      @NonNull ImageView iconBackground, @NonNull LinearLayout previews,
      @NonNull TextView sourceDescription, @NonNull ImageView sourceIcon,
      @NonNull TextView sourceName) {
    this.rootView = rootView;
    this.card = card;
    this.iconBackground = iconBackground;
    this.previews = previews;
    this.sourceDescription = sourceDescription;
    this.sourceIcon = sourceIcon;
    this.sourceName = sourceName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewsourceitemMaiceventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewsourceitemMaiceventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout params;
    // attaching is done by hand just below. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.viewsourceitem_maicevents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewsourceitemMaiceventsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // The root is itself the card, so card and rootView hold the same object. A root that is not
      // a CardView fails here with a ClassCastException before any child lookup.
      CardView card = (CardView) rootView;

      id = R.id.icon_background;
      ImageView iconBackground = (ImageView) rootView.findViewById(id);
      if (iconBackground == null) {
        break missingId;
      }

      id = R.id.previews;
      LinearLayout previews = (LinearLayout) rootView.findViewById(id);
      if (previews == null) {
        break missingId;
      }

      id = R.id.source_description;
      TextView sourceDescription = (TextView) rootView.findViewById(id);
      if (sourceDescription == null) {
        break missingId;
      }

      id = R.id.source_icon;
      ImageView sourceIcon = (ImageView) rootView.findViewById(id);
      if (sourceIcon == null) {
        break missingId;
      }

      id = R.id.source_name;
      TextView sourceName = (TextView) rootView.findViewById(id);
      if (sourceName == null) {
        break missingId;
      }

      return new ViewsourceitemMaiceventsBinding((CardView) rootView, card, iconBackground,
          previews, sourceDescription, sourceIcon, sourceName);
    }
    // id still holds the last id assigned, which is the id whose lookup returned null.
    // getResourceName turns it into the package:type/name form, so the message names the view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
