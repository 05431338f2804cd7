/*
 * Wraps an inflated change-retailer layout and exposes its views as final typed fields: a change
 * button, a logo, partner name and country, three LinearLayout containers, and two info texts.
 * inflate builds R.layout.change_retailer and forwards the root to bind, which can also wrap an
 * existing view. bind checks the nine children one by one and returns a binding only if all are
 * present. Otherwise it throws with the resource name of the first missing one.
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

import de.brilaro.cewe.applib.core.R;

public final class ChangeRetailerBinding {
  /**
   * The root LinearLayout, reachable through getRoot as a View or through getRootLayout with its
   * concrete type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView, so bind accepts any TextView subclass under changeRetailerButton,
   * whatever role it plays in the layout.
   */
  @NonNull
  public final TextView changeRetailerButton;

  /**
   * countriesTable, payMethodsTable and shipmentMethodsTable are all LinearLayouts. Code that adds
   * rows to them works on these references directly.
   */
  @NonNull
  public final LinearLayout countriesTable;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView partnerCountry;

  @NonNull
  public final TextView partnerName;

  @NonNull
  public final TextView payMethodsInfoText;

  @NonNull
  public final LinearLayout payMethodsTable;

  @NonNull
  public final TextView shipmentMethodsInfoText;

  @NonNull
  public final LinearLayout shipmentMethodsTable;

  /**
   * Only bind calls this, after every lookup has succeeded. That is how each field gets its
   * non-null value.
   */
  private ChangeRetailerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView changeRetailerButton, @NonNull LinearLayout countriesTable,
      @NonNull ImageView logo, @NonNull TextView partnerCountry, @NonNull TextView partnerName,
      @NonNull TextView payMethodsInfoText, @NonNull LinearLayout payMethodsTable,
      @NonNull TextView shipmentMethodsInfoText, @NonNull LinearLayout shipmentMethodsTable) {
    this.rootView = rootView;
    this.changeRetailerButton = changeRetailerButton;
    this.countriesTable = countriesTable;
    this.logo = logo;
    this.partnerCountry = partnerCountry;
    this.partnerName = partnerName;
    this.payMethodsInfoText = payMethodsInfoText;
    this.payMethodsTable = payMethodsTable;
    this.shipmentMethodsInfoText = shipmentMethodsInfoText;
    this.shipmentMethodsTable = shipmentMethodsTable;
  }

  /**
   * Returns the same object as getRootLayout, widened to View.
   */
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ChangeRetailerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, the root is added to parent after inflation, and parent must then
   * be non-null. When it is false, parent only supplies layout parameters.
   */
  @NonNull
  public static ChangeRetailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the layout root, not the parent, and bind
    // receives the right view.
    View root = inflater.inflate(R.layout.change_retailer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, or the final cast throws ClassCastException. Each child may
   * sit anywhere in its subtree, because findViewById searches all descendants.
   */
  @NonNull
  public static ChangeRetailerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, and the first null leaves the block. For example, if both logo
    // and partnerName are missing, only logo is reported, because its check comes first and the
    // later lookups never run.
    missingId: {
      id = R.id.changeRetailerButton;
      TextView changeRetailerButton = rootView.findViewById(id);
      if (changeRetailerButton == null) {
        break missingId;
      }

      id = R.id.countriesTable;
      LinearLayout countriesTable = rootView.findViewById(id);
      if (countriesTable == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.partnerCountry;
      TextView partnerCountry = rootView.findViewById(id);
      if (partnerCountry == null) {
        break missingId;
      }

      id = R.id.partnerName;
      TextView partnerName = rootView.findViewById(id);
      if (partnerName == null) {
        break missingId;
      }

      id = R.id.payMethodsInfoText;
      TextView payMethodsInfoText = rootView.findViewById(id);
      if (payMethodsInfoText == null) {
        break missingId;
      }

      id = R.id.payMethodsTable;
      LinearLayout payMethodsTable = rootView.findViewById(id);
      if (payMethodsTable == null) {
        break missingId;
      }

      id = R.id.shipmentMethodsInfoText;
      TextView shipmentMethodsInfoText = rootView.findViewById(id);
      if (shipmentMethodsInfoText == null) {
        break missingId;
      }

      id = R.id.shipmentMethodsTable;
      LinearLayout shipmentMethodsTable = rootView.findViewById(id);
      if (shipmentMethodsTable == null) {
        break missingId;
      }

      // The remaining fields are all known to be non-null at this point, so the cast of rootView
      // is the only step here that can fail.
      return new ChangeRetailerBinding((LinearLayout) rootView, changeRetailerButton, countriesTable,
          logo, partnerCountry, partnerName, payMethodsInfoText, payMethodsTable,
          shipmentMethodsInfoText, shipmentMethodsTable);
    }
    // Converts the id saved before the failed lookup into its resource name, which the exception
    // message then includes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
