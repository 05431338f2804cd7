/*
 * Binds the order success addition layout, a linear root whose single required child is a link
 * text view, so callers get a typed reference to it. inflate creates the tree and passes it to
 * bind, which throws when that child is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;

@SuppressWarnings("all")
public final class OrderSuccessNewAdditionBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always non-null once a binding exists, because bind throws rather than storing a missing view.
   */
  @NonNull
  public final AppCompatTextView orderSuccessAdditionLinktext;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private OrderSuccessNewAdditionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView orderSuccessAdditionLinktext) {
    this.rootView = rootView;
    this.orderSuccessAdditionLinktext = orderSuccessAdditionLinktext;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static OrderSuccessNewAdditionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderSuccessNewAdditionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; when attachToParent is true the parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.order_success_new_addition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderSuccessNewAdditionBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      // This is the only lookup, so any failure here names order_success_addition_linktext.
      id = R.id.order_success_addition_linktext;
      AppCompatTextView orderSuccessAdditionLinktext = (AppCompatTextView) rootView.findViewById(id);
      if (orderSuccessAdditionLinktext == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException for any other root type.
      return new OrderSuccessNewAdditionBinding((LinearLayout) rootView,
          orderSuccessAdditionLinktext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only when the link text lookup returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
