/*
 * Binds the left and right half-page views of the photobook_doublepage_overview layout to a parent
 * that the layout is inflated into. inflate adds the layout's views to the given parent and binds
 * the parent, so getRoot returns that parent rather than a new view. Both half pages are required.
 * bind throws a NullPointerException naming the left one if both are missing, since it is looked
 * up first.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.overview.ViewPhotobookOverviewHalfpage;

import java.util.Objects;

public final class PhotobookDoublepageOverviewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ViewPhotobookOverviewHalfpage photobookOverviewLeft;

  @NonNull
  public final ViewPhotobookOverviewHalfpage photobookOverviewRight;

  private PhotobookDoublepageOverviewBinding(@NonNull View rootView,
      @NonNull ViewPhotobookOverviewHalfpage photobookOverviewLeft,
      @NonNull ViewPhotobookOverviewHalfpage photobookOverviewRight) {
    this.rootView = rootView;
    this.photobookOverviewLeft = photobookOverviewLeft;
    this.photobookOverviewRight = photobookOverviewRight;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookDoublepageOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The views are attached to parent, so a null parent fails here with the message "parent"
    // instead of somewhere inside the inflater.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.photobook_doublepage_overview, parent);
    return bind(parent);
  }

  @NonNull
  public static PhotobookDoublepageOverviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Left is checked before right, so the id held at a break tells which side was not found.
    missingId: {
      id = R.id.photobookOverviewLeft;
      ViewPhotobookOverviewHalfpage photobookOverviewLeft = rootView.findViewById(id);
      if (photobookOverviewLeft == null) {
        break missingId;
      }

      id = R.id.photobookOverviewRight;
      ViewPhotobookOverviewHalfpage photobookOverviewRight = rootView.findViewById(id);
      if (photobookOverviewRight == null) {
        break missingId;
      }

      return new PhotobookDoublepageOverviewBinding(rootView, photobookOverviewLeft,
          photobookOverviewRight);
    }
    // Converts the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
