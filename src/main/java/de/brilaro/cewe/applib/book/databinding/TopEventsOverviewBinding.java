package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;

/**
 * A view binding class for the layout file R.layout.top_events_overview
 */
public final class TopEventsOverviewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * This class and TestBinding look up the same two IDs under a ScrollView root, so either bind
   * method accepts a root matching that structure.
   */
  @NonNull
  public final HorizontalScrollView topEventsHorizontalScroll;

  @NonNull
  public final View topEventsPictures;

  private TopEventsOverviewBinding(@NonNull ScrollView rootView,
      @NonNull HorizontalScrollView topEventsHorizontalScroll, @NonNull View topEventsPictures) {
    this.rootView = rootView;
    this.topEventsHorizontalScroll = topEventsHorizontalScroll;
    this.topEventsPictures = topEventsPictures;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static TopEventsOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller decides where the returned root
    // goes.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static TopEventsOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.top_events_overview, parent, false);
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
  public static TopEventsOverviewBinding bind(@NonNull View viewRoot) {
    int id;
    // Lookups stop at the first null, and id then names that view in the exception below.
    missingId: {
      id = R.id.top_events_horizontal_scroll;
      HorizontalScrollView topEventsHorizontalScroll = viewRoot.findViewById(id);
      if (topEventsHorizontalScroll == null) {
        break missingId;
      }

      id = R.id.top_events_pictures;
      View topEventsPictures = viewRoot.findViewById(id);
      if (topEventsPictures == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root is not a ScrollView, even when both children were
      // found.
      return new TopEventsOverviewBinding((ScrollView) viewRoot, topEventsHorizontalScroll, topEventsPictures);
    }
    String missingId = viewRoot.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
