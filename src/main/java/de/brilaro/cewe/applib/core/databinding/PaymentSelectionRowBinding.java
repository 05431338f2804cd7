/*
 * Binds the payment_selection_row layout: a LinearLayout root holding a payment icon and a name
 * label. inflate creates one row and bind resolves both children by id. It returns them with the
 * root, or throws a NullPointerException that names the missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * Provides direct access to all the views from a view.
 */
public final class PaymentSelectionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView paymentIcon;

  @NonNull
  public final TextView paymentName;

  /**
   * Only bind calls this, once both children are confirmed present.
   */
  private PaymentSelectionRowBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView paymentIcon, @NonNull TextView paymentName) {
    this.rootView = rootView;
    this.paymentIcon = paymentIcon;
    this.paymentName = paymentName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSelectionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSelectionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends its layout params without taking the row, so bind gets the row's own root.
    // Attaching then happens only when attachToParent is true.
    View root = inflater.inflate(R.layout.payment_selection_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSelectionRowBinding bind(@NonNull View rootView) {
    int id;
    // paymentIcon is looked up before paymentName, so a row missing both reports paymentIcon.
    missingId: {
      id = R.id.paymentIcon;
      AppCompatImageView paymentIcon = rootView.findViewById(id);
      if (paymentIcon == null) {
        break missingId;
      }

      id = R.id.paymentName;
      TextView paymentName = rootView.findViewById(id);
      if (paymentName == null) {
        break missingId;
      }

      // The cast to LinearLayout comes after both lookups. A root of another type throws
      // ClassCastException here.
      return new PaymentSelectionRowBinding((LinearLayout) rootView, paymentIcon, paymentName);
    }
    // Reached only after a break, with id still holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
