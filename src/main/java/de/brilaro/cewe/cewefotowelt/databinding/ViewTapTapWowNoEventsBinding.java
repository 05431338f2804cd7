/*
 * Wraps the view_tap_tap_wow_no_events layout, whose root is a BaseFrame. No child views are
 * looked up, so the binding holds only that root. Both inflate overloads inflate the layout and
 * pass it to bind, which checks for null and casts.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.BaseFrame;
import de.brilaro.cewe.cewefotowelt.R;

public final class ViewTapTapWowNoEventsBinding implements ViewBinding {
  @NonNull
  private final BaseFrame rootView;

  private ViewTapTapWowNoEventsBinding(@NonNull BaseFrame rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public BaseFrame getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTapTapWowNoEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTapTapWowNoEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params during inflation; the root is attached afterwards only on
    // request, which requires a non-null parent.
    View root = inflater.inflate(R.layout.view_tap_tap_wow_no_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTapTapWowNoEventsBinding bind(@NonNull View rootView) {
    // A null root fails immediately, with the parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root of the passed tree is not a BaseFrame.
    return new ViewTapTapWowNoEventsBinding((BaseFrame) rootView);
  }
}
