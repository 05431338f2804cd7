/*
 * Binds the maic_events_overview layout by inflating it into a required parent, then finding a
 * CoordinatorLayout and an events view by ID. The parent itself becomes the root, so getRoot
 * returns the caller's view group. bind throws unless both children are found.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.views.eventselection.ViewMaicEvents2;

public final class MaicEventsOverviewBinding implements ViewBinding {
  private final View rootView;

  public final CoordinatorLayout coordinator;

  public final ViewMaicEvents2 eventsView;

  private MaicEventsOverviewBinding(View rootView, CoordinatorLayout coordinator,
      ViewMaicEvents2 eventsView) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.eventsView = eventsView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MaicEventsOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Parent cannot be null because the content is attached to it and the parent is then bound as
    // the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // Attaching here is what puts the coordinator and the events view inside parent, where bind
    // searches for them.
    inflater.inflate(R.layout.maic_events_overview, parent);
    return bind(parent);
  }

  @NonNull
  public static MaicEventsOverviewBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // The coordinator is checked first; if it is missing, id is R.id.coordinator, the block is
    // left, and events_view is never searched.
    missingId: {
      id = R.id.coordinator;
      CoordinatorLayout coordinator = rootView.findViewById(id);
      if (coordinator == null) {
        break missingId;
      }

      id = R.id.events_view;
      ViewMaicEvents2 eventsView = rootView.findViewById(id);
      if (eventsView == null) {
        break missingId;
      }

      // Both children are non-null here; the root stays a plain View, so no cast can fail.
      return new MaicEventsOverviewBinding(rootView, coordinator, eventsView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
