/*
 * Wraps the view_tap_tap_wow_loading layout, whose root is a LinearLayout, and exposes one
 * required child LinearLayout under the ID dummyLayout. Both inflate overloads inflate the layout
 * and hand it to bind. bind finds that child and builds the binding, or throws a
 * NullPointerException naming the ID when it is missing.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;

public final class ViewTapTapWowLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dummyLayout;

  private ViewTapTapWowLoadingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dummyLayout) {
    this.rootView = rootView;
    this.dummyLayout = dummyLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTapTapWowLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTapTapWowLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params during inflation; attaching is manual and needs parent
    // to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_tap_tap_wow_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTapTapWowLoadingBinding bind(@NonNull View rootView) {
    int id;
    // id is stored before the lookup so that the code after the block can report it if the view is
    // absent.
    missingId: {
      id = R.id.dummyLayout;
      // If the view under dummyLayout is not a LinearLayout, the assignment throws
      // ClassCastException instead of the missing-view error.
      LinearLayout dummyLayout = rootView.findViewById(id);
      if (dummyLayout == null) {
        break missingId;
      }

      // Requires the root itself to be a LinearLayout; any other type throws ClassCastException.
      return new ViewTapTapWowLoadingBinding((LinearLayout) rootView, dummyLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
