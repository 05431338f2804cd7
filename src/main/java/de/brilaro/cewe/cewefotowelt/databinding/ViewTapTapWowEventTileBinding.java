/*
 * Wraps the view_tap_tap_wow_event_tile layout, whose root is a ViewMaicEvent. No child views are
 * exposed, so the binding only keeps and returns the root. Both inflate overloads inflate the
 * layout and delegate to bind.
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

public final class ViewTapTapWowEventTileBinding implements ViewBinding {
  @NonNull
  private final ViewMaicEvent rootView;

  private ViewTapTapWowEventTileBinding(@NonNull ViewMaicEvent rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ViewMaicEvent getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTapTapWowEventTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTapTapWowEventTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root takes layout params from parent during inflation, but is attached by hand
    // afterwards, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_tap_tap_wow_event_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTapTapWowEventTileBinding bind(@NonNull View rootView) {
    // Rejects a null root immediately, naming the parameter in the exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast fails with ClassCastException for any root that is not a ViewMaicEvent.
    return new ViewTapTapWowEventTileBinding((ViewMaicEvent) rootView);
  }
}
