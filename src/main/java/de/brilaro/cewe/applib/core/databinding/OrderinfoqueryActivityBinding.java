/*
 * Binds the orderinfoquery_activity layout. inflate builds the view tree and hands it to bind.
 * bind finds the query view and the toolbar by id and returns them, with the root, in a holder
 * whose fields are final. The root LinearLayout appears twice: through getRoot and as
 * orderinfoqueryActivityLayout, which is the root itself and not a child found by id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.order_status.ViewOrderInfoQuery;

/**
 * Provides direct access to all the views from a view.
 */
public final class OrderinfoqueryActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot. It holds the same object as orderinfoqueryActivityLayout, since bind
   * casts the root once for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout orderinfoqueryActivityLayout;

  @NonNull
  public final ViewOrderInfoQuery queryView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances only come from bind, which has already checked each view for null.
   */
  private OrderinfoqueryActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout orderinfoqueryActivityLayout, @NonNull ViewOrderInfoQuery queryView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.orderinfoqueryActivityLayout = orderinfoqueryActivityLayout;
    this.queryView = queryView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderinfoqueryActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderinfoqueryActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that match it. Attaching
    // happens in the next step, so root is always the inflated layout and never the parent.
    View root = inflater.inflate(R.layout.orderinfoquery_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderinfoqueryActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this label and skips the return. id keeps the id tried
    // last, so the exception names the first missing view. For example, a layout without
    // R.id.query_view fails before the toolbar is checked.
    missingId: {
      // This cast needs no lookup because the root is this field. A root of another type throws
      // ClassCastException here, before any id is checked.
      LinearLayout orderinfoqueryActivityLayout = (LinearLayout) rootView;
      id = R.id.query_view;
      ViewOrderInfoQuery queryView = rootView.findViewById(id);
      if (queryView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new OrderinfoqueryActivityBinding((LinearLayout) rootView,
          orderinfoqueryActivityLayout, queryView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
