/*
 * Binds the payment_selection_overlay_view layout: a ConstraintLayout root with a toolbar with the
 * id actionBar, a bottom navigation bar, a RelativeLayout content area and a PaymentSelectionView.
 * inflate builds the tree and passes it to bind. bind looks up the four children by id in a fixed
 * order and returns them with the root, or throws a NullPointerException that names the first id
 * not found.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment.PaymentSelectionView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

/**
 * Provides direct access to all the views from a view.
 */
public final class PaymentSelectionOverlayViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the appcompat Toolbar, although its field and id are named actionBar.
   */
  @NonNull
  public final Toolbar actionBar;

  @NonNull
  public final ViewButtonNavigationBottomBar bottomBar;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final PaymentSelectionView paymentSelectionView;

  /**
   * Private, so only bind creates instances, after all four children are confirmed non-null.
   */
  private PaymentSelectionOverlayViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull Toolbar actionBar, @NonNull ViewButtonNavigationBottomBar bottomBar,
      @NonNull RelativeLayout content, @NonNull PaymentSelectionView paymentSelectionView) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.bottomBar = bottomBar;
    this.content = content;
    this.paymentSelectionView = paymentSelectionView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSelectionOverlayViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSelectionOverlayViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params. Attaching is done separately, so bind is given the
    // overlay's own root and not the parent.
    View root = inflater.inflate(R.layout.payment_selection_overlay_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSelectionOverlayViewBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks: actionBar, bottomBar, content, paymentSelectionView. For example, a layout
    // missing both bottomBar and content reports bottomBar, because its break fires first.
    missingId: {
      id = R.id.actionBar;
      Toolbar actionBar = rootView.findViewById(id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.paymentSelectionView;
      PaymentSelectionView paymentSelectionView = rootView.findViewById(id);
      if (paymentSelectionView == null) {
        break missingId;
      }

      // Only reached when no lookup broke out. The ConstraintLayout cast can still throw
      // ClassCastException if the root has another type.
      return new PaymentSelectionOverlayViewBinding((ConstraintLayout) rootView, actionBar,
          bottomBar, content, paymentSelectionView);
    }
    // id holds the lookup that failed, and its resource name is used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
