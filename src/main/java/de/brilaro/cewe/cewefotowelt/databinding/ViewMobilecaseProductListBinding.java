/*
 * Wraps the inflated view_mobilecase_product_list layout, whose root is a FrameLayout. It exposes
 * two parts: the nested disclaimer layout, as its own StartDisclaimerBinding, and a plain View
 * under the ID list. Both inflate overloads inflate the layout and end in bind. Callers holding an
 * already inflated tree can call bind directly. bind looks up the children in a fixed order and
 * throws a NullPointerException naming the first required ID it cannot find.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;

public final class ViewMobilecaseProductListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final StartDisclaimerBinding disclaimer;

  @NonNull
  public final View list;

  private ViewMobilecaseProductListBinding(@NonNull FrameLayout rootView,
      @NonNull StartDisclaimerBinding disclaimer, @NonNull View list) {
    this.rootView = rootView;
    this.disclaimer = disclaimer;
    this.list = list;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMobilecaseProductListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMobilecaseProductListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params from it.
    // Attaching is done by hand on the next lines, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_mobilecase_product_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMobilecaseProductListBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so breaking out of this labelled block leaves it
    // holding the ID that failed, which the code after the block reports.
    missingId: {
      View disclaimer;
      id = R.id.disclaimer;
      disclaimer = rootView.findViewById(id);
      if (disclaimer == null) {
        break missingId;
      }
      // The disclaimer subtree is wrapped in its own binding before list is looked up, so this
      // call runs even when list later turns out to be missing.
      StartDisclaimerBinding binding_disclaimer = StartDisclaimerBinding.bind(disclaimer);

      id = R.id.list;
      View list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      return new ViewMobilecaseProductListBinding((FrameLayout) rootView, binding_disclaimer, list
      );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
