package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;

/**
 * A view binding class for the layout file R.layout.price_info_table_row
 */
public final class PriceInfoTableRowBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView price;

  private PriceInfoTableRowBinding(@NonNull TableRow rootView, @NonNull TextView count,
      @NonNull TextView name, @NonNull TextView price) {
    this.rootView = rootView;
    this.count = count;
    this.name = name;
    this.price = price;
  }

  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static PriceInfoTableRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is created without layout params from a container.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static PriceInfoTableRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.price_info_table_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the given view to a view binding object.
   * This method assumes, that the given view conforms to the appropriate xml layout structure.
   * If a required child view cannot be found in the given view, a {@link NullPointerException} is thrown.
   */
  @NonNull
  public static PriceInfoTableRowBinding bind(@NonNull View viewRoot) {
    int id;
    // The lookups run count, name, price. If several are missing, only the first in this order is
    // reported.
    missingId: {
      id = R.id.count;
      TextView count = viewRoot.findViewById(id);
      if (count == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = viewRoot.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = viewRoot.findViewById(id);
      if (price == null) {
        break missingId;
      }

      // The root must itself be a TableRow; count, name and price are searched beneath it.
      return new PriceInfoTableRowBinding((TableRow) viewRoot, count, name, price);
    }
    // id holds the ID of the lookup that broke out. getResourceName throws if these resources do
    // not know that ID.
    String missingId = viewRoot.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
