/*
 * Wraps the view_mobilecase_variant_list layout, whose root is a FrameLayout. It exposes the
 * nested disclaimer layout as a StartDisclaimerBinding and a plain View under the ID list. Both
 * inflate overloads inflate the layout and delegate to bind. bind finds the disclaimer first, then
 * list, and throws a NullPointerException naming whichever ID is absent first.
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

public final class ViewMobilecaseVariantListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final StartDisclaimerBinding disclaimer;

  @NonNull
  public final View list;

  private ViewMobilecaseVariantListBinding(@NonNull FrameLayout rootView,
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
  public static ViewMobilecaseVariantListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMobilecaseVariantListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params during inflation; the root is attached manually only when
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.view_mobilecase_variant_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMobilecaseVariantListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break from this block carries the missing ID to
    // the error message below it.
    missingId: {
      View disclaimer;
      id = R.id.disclaimer;
      disclaimer = rootView.findViewById(id);
      if (disclaimer == null) {
        break missingId;
      }
      // The disclaimer view is bound as a nested binding before list is checked, so this runs even
      // if list is absent.
      StartDisclaimerBinding binding_disclaimer = StartDisclaimerBinding.bind(disclaimer);

      id = R.id.list;
      View list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      return new ViewMobilecaseVariantListBinding((FrameLayout) rootView, binding_disclaimer, list
      );
    }
    // getResourceName turns the numeric ID into its full resource name, in the form
    // package:id/entry, so the exception text shows which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
