/*
 * Wraps the view_subproduct_info layout, whose root is a RelativeLayout, and exposes three
 * HtmlTextView children for info text, price and title. Both inflate overloads inflate the layout
 * and end in bind. Callers with an existing tree can call bind directly. bind looks the three
 * views up one after another and creates the binding only if all are present; otherwise it throws
 * a NullPointerException naming the first missing ID.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.cewefotowelt.R;

public final class ViewSubproductInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final HtmlTextView subproductInfotext;

  @NonNull
  public final HtmlTextView subproductPrice;

  @NonNull
  public final HtmlTextView subproductTitle;

  private ViewSubproductInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull HtmlTextView subproductInfotext, @NonNull HtmlTextView subproductPrice,
      @NonNull HtmlTextView subproductTitle) {
    this.rootView = rootView;
    this.subproductInfotext = subproductInfotext;
    this.subproductPrice = subproductPrice;
    this.subproductTitle = subproductTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSubproductInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSubproductInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params from it; the root is attached only on
    // request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.view_subproduct_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSubproductInfoBinding bind(@NonNull View rootView) {
    // Before each lookup, id is set to the ID being searched for, so on a break it names the view
    // that was missing.
    int id;
    missingId: {
      // The lookup order is infotext, price, title; if several are missing, only the first in this
      // order is named.
      id = R.id.subproduct_infotext;
      // A view under this ID that is not an HtmlTextView fails with ClassCastException on
      // assignment rather than with the missing-view error.
      HtmlTextView subproductInfotext = rootView.findViewById(id);
      if (subproductInfotext == null) {
        break missingId;
      }

      id = R.id.subproduct_price;
      HtmlTextView subproductPrice = rootView.findViewById(id);
      if (subproductPrice == null) {
        break missingId;
      }

      id = R.id.subproduct_title;
      HtmlTextView subproductTitle = rootView.findViewById(id);
      if (subproductTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the passed tree is not a RelativeLayout.
      return new ViewSubproductInfoBinding((RelativeLayout) rootView, subproductInfotext,
          subproductPrice, subproductTitle);
    }
    // The numeric ID is resolved to its package:id/entry name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
