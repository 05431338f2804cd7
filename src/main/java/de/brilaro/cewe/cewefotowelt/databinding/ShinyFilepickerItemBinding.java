/*
 * Binds the views of the shiny_filepicker_item layout to typed fields so callers can reach them
 * without repeated lookups. Either inflate overload creates the view tree and hands it to bind,
 * which resolves five child views by id under a LinearLayout root and wraps them in a new
 * instance. bind can also be called directly on a tree inflated elsewhere. All fields are final
 * and set once in the private constructor, so an instance only ever refers to one view tree.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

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

import de.brilaro.cewe.cewefotowelt.R;

public final class ShinyFilepickerItemBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts the root to LinearLayout, so a root of
   * another type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView iconBackground;

  @NonNull
  public final TextView sourceDescription;

  @NonNull
  public final ImageView sourceIcon;

  @NonNull
  public final TextView sourceName;

  private ShinyFilepickerItemBinding(@NonNull LinearLayout rootView, @NonNull CardView card,
      @NonNull ImageView iconBackground, @NonNull TextView sourceDescription,
      @NonNull ImageView sourceIcon, @NonNull TextView sourceName) {
    this.rootView = rootView;
    this.card = card;
    this.iconBackground = iconBackground;
    this.sourceDescription = sourceDescription;
    this.sourceIcon = sourceIcon;
    this.sourceName = sourceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShinyFilepickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShinyFilepickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false lets the parent supply layout params while the
    // attach itself is done explicitly below; with attachToParent true the parent must be non-null
    // or addView fails.
    View root = inflater.inflate(R.layout.shiny_filepicker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShinyFilepickerItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its id in id before searching, so a break leaves id naming the first view
    // that is missing; lookups run in a fixed order, card first.
    missingId: {
      id = R.id.card;
      CardView card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.icon_background;
      ImageView iconBackground = rootView.findViewById(id);
      if (iconBackground == null) {
        break missingId;
      }

      id = R.id.source_description;
      TextView sourceDescription = rootView.findViewById(id);
      if (sourceDescription == null) {
        break missingId;
      }

      id = R.id.source_icon;
      ImageView sourceIcon = rootView.findViewById(id);
      if (sourceIcon == null) {
        break missingId;
      }

      id = R.id.source_name;
      TextView sourceName = rootView.findViewById(id);
      if (sourceName == null) {
        break missingId;
      }

      return new ShinyFilepickerItemBinding((LinearLayout) rootView, card, iconBackground,
          sourceDescription, sourceIcon, sourceName);
    }
    // Turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
