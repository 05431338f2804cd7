package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;

/**
 * A view binding class for the layout file R.layout.price_info_table_sum_separator
 */
public final class PriceInfoTableSumSeparatorBinding {
  /**
   * Only the root is kept; this binding exposes no child views.
   */
  @NonNull
  private final View rootView;

  private PriceInfoTableSumSeparatorBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static PriceInfoTableSumSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static PriceInfoTableSumSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.price_info_table_sum_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the given view to a view binding object.
   * This method can be used for inflating view binding objects from custom inflater methods.
   * If the given view is null, a {@link NullPointerException} is thrown.
   */
  @NonNull
  public static PriceInfoTableSumSeparatorBinding bind(@NonNull View viewRoot) {
    // The @NonNull annotation is not enforced at runtime, so a null root is rejected here
    // explicitly with the message "rootView".
    if (viewRoot == null) {
      throw new NullPointerException("rootView");
    }
    // Any view type is accepted, because the root is stored as a plain View with no cast and no
    // child lookup.
    return new PriceInfoTableSumSeparatorBinding(viewRoot);
  }
}
