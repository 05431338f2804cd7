/*
 * Wraps the view_tap_tap_wow_dummy_tile layout, whose root is a ViewMaicEvent. No children are
 * looked up, so the binding holds only that root. Both inflate overloads inflate the layout and
 * pass it to bind, which rejects null and casts.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;
import de.brilaro.cewe.cewefotowelt.R;

public final class ViewTapTapWowDummyTileBinding implements ViewBinding {
  @NonNull
  private final ViewMaicEvent rootView;

  private ViewTapTapWowDummyTileBinding(@NonNull ViewMaicEvent rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ViewMaicEvent getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTapTapWowDummyTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTapTapWowDummyTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root its layout params; attaching it is done by hand and needs parent to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_tap_tap_wow_dummy_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTapTapWowDummyTileBinding bind(@NonNull View rootView) {
    // A null root fails here at once, with the parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the tree passed in does not have a ViewMaicEvent as its root.
    return new ViewTapTapWowDummyTileBinding((ViewMaicEvent) rootView);
  }
}
