/*
 * Binds the order info activity layout, a linear root holding an order status view and a toolbar,
 * into typed references. inflate creates the tree and forwards it to bind, which requires both
 * children and throws, naming the first one absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.order_status.ViewXtciOrderStatus;

@SuppressWarnings("all")
public final class OrderinfoActivityBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under the root by the id content_xtci_order_status and guaranteed non-null once bind
   * returns.
   */
  @NonNull
  public final ViewXtciOrderStatus contentXtciOrderStatus;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private OrderinfoActivityBinding(@NonNull LinearLayout rootView,
      @NonNull ViewXtciOrderStatus contentXtciOrderStatus, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contentXtciOrderStatus = contentXtciOrderStatus;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static OrderinfoActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderinfoActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.orderinfo_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderinfoActivityBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      // The status view is checked before the toolbar, so a tree lacking both reports
      // content_xtci_order_status.
      id = R.id.content_xtci_order_status;
      ViewXtciOrderStatus contentXtciOrderStatus = (ViewXtciOrderStatus) rootView.findViewById(id);
      if (contentXtciOrderStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException for any other root type.
      return new OrderinfoActivityBinding((LinearLayout) rootView, contentXtciOrderStatus, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the resource of whichever of the two ids was last tried when a lookup
    // returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
