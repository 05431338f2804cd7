/*
 * Wraps the item_and_cost layout: a RelativeLayout root holding two TextViews and two
 * FrameLayouts. inflate inflates it unattached, optionally adds it to a parent, and calls bind.
 * bind looks up all four children by id and refuses to build the binding if any one is missing.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;

public final class ItemAndCostBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView itemText;

  @NonNull
  public final FrameLayout leftFrame;

  @NonNull
  public final TextView priceText;

  @NonNull
  public final FrameLayout rightFrame;

  private ItemAndCostBinding(@NonNull RelativeLayout rootView, @NonNull TextView itemText,
      @NonNull FrameLayout leftFrame, @NonNull TextView priceText,
      @NonNull FrameLayout rightFrame) {
    this.rootView = rootView;
    this.itemText = itemText;
    this.leftFrame = leftFrame;
    this.priceText = priceText;
    this.rightFrame = rightFrame;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAndCostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAndCostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_and_cost, parent, false);
    // The parent must be non-null when attachToParent is true, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAndCostBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order item_text, left_frame, price_text, right_frame. Each sets id first,
    // so the break reports the first missing view; for example, if only price_text is absent, the
    // message names price_text.
    missingId: {
      id = R.id.item_text;
      TextView itemText = rootView.findViewById(id);
      if (itemText == null) {
        break missingId;
      }

      id = R.id.left_frame;
      FrameLayout leftFrame = rootView.findViewById(id);
      if (leftFrame == null) {
        break missingId;
      }

      id = R.id.price_text;
      TextView priceText = rootView.findViewById(id);
      if (priceText == null) {
        break missingId;
      }

      id = R.id.right_frame;
      FrameLayout rightFrame = rootView.findViewById(id);
      if (rightFrame == null) {
        break missingId;
      }

      // All four children were found. A root that is not a RelativeLayout still fails at this
      // cast.
      return new ItemAndCostBinding((RelativeLayout) rootView, itemText, leftFrame, priceText,
          rightFrame);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
