/*
 * Binds the order activity layout, a linear root holding a linear content container and a toolbar,
 * into typed references. inflate creates the tree and forwards it to bind, and bind can also wrap
 * a tree inflated elsewhere.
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

@SuppressWarnings("all")
public final class OrderActivityLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Unlike the root-as-child fields elsewhere in this package, this one is a separate child found
   * by the id content.
   */
  @NonNull
  public final LinearLayout content;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private OrderActivityLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout content, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static OrderActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; the view is attached below and only when asked,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.order_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderActivityLayoutBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      // The content container is checked before the toolbar, so a tree lacking both reports the
      // content id.
      id = R.id.content;
      LinearLayout content = (LinearLayout) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException for any other root type.
      return new OrderActivityLayoutBinding((LinearLayout) rootView, content, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
