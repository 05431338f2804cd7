/*
 * Binds the payment_selection_view layout: a RelativeLayout root holding one RecyclerView. inflate
 * builds the tree and bind finds the list by id. bind returns it with the root, or throws a
 * NullPointerException naming the id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * Provides direct access to all the views from a view.
 */
public final class PaymentSelectionViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Private, so instances come only from bind, after the list has been found.
   */
  private PaymentSelectionViewBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSelectionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSelectionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent only for layout params. It is not attached here, so bind sees
    // this layout's root.
    View root = inflater.inflate(R.layout.payment_selection_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSelectionViewBinding bind(@NonNull View rootView) {
    // With one required child, the null check is done inline instead of with a labelled block. The
    // exception message has the same form as when several views are looked up.
    int id = R.id.recyclerView;
    RecyclerView recyclerView = rootView.findViewById(id);
    if (recyclerView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The RelativeLayout cast follows the lookup, so a root of another type throws
    // ClassCastException even when the list exists.
    return new PaymentSelectionViewBinding((RelativeLayout) rootView, recyclerView);
  }
}
