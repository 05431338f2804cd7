/*
 * Binds one required view, photobookOverviewRecyclerView, after the photobook_overview_view layout
 * is inflated directly into a given parent, which then serves as the root. bind throws a
 * NullPointerException naming that id if the view is missing.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.book.R;

import java.util.Objects;

public final class PhotobookOverviewViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Kept as a plain View, so a view of any type with this id passes the lookup.
   */
  @NonNull
  public final View photobookOverviewRecyclerView;

  private PhotobookOverviewViewBinding(@NonNull View rootView,
      @NonNull View photobookOverviewRecyclerView) {
    this.rootView = rootView;
    this.photobookOverviewRecyclerView = photobookOverviewRecyclerView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookOverviewViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails fast with the message "parent", because the layout has nowhere to attach without one.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.photobook_overview_view, parent);
    return bind(parent);
  }

  @NonNull
  public static PhotobookOverviewViewBinding bind(@NonNull View rootView) {
    // Holds the id to report if the lookup below finds nothing.
    int id;
    missingId: {
      id = R.id.photobookOverviewRecyclerView;
      View photobookOverviewRecyclerView = rootView.findViewById(id);
      if (photobookOverviewRecyclerView == null) {
        break missingId;
      }

      return new PhotobookOverviewViewBinding(rootView, photobookOverviewRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
