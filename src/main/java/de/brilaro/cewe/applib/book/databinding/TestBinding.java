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
 * A view binding class for the layout file R.layout.test
 */
public final class TestBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final HorizontalScrollView topEventsHorizontalScroll;

  /**
   * Typed as View, so a view of any class with this ID satisfies the lookup.
   */
  @NonNull
  public final View topEventsPictures;

  private TestBinding(@NonNull ScrollView rootView,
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
  public static TestBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the result is detached and has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static TestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    @NonNull
    View root = inflater.inflate(R.layout.test, parent, false);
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
  public static TestBinding bind(@NonNull View viewRoot) {
    int id;
    // A missing scroll view is reported before a missing pictures view, because id moves on only
    // after each lookup succeeds.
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

      // The root must be a ScrollView; any other root class throws a ClassCastException instead of
      // the missing-view error.
      return new TestBinding((ScrollView) viewRoot, topEventsHorizontalScroll, topEventsPictures);
    }
    String missingId = viewRoot.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
