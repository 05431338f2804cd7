/*
 * Binds the left and right half-page views of the photobook_doublepage_standalone layout, whose
 * root must be a LinearLayoutCompat. Unlike the overview binding with the same two ids, this
 * layout inflates to a root of its own that is added to a parent only on request, so getRoot
 * returns the LinearLayoutCompat. bind requires both half pages and reports the first missing one
 * by resource name in a NullPointerException.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.overview.ViewPhotobookOverviewHalfpage;

public final class PhotobookDoublepageStandaloneBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ViewPhotobookOverviewHalfpage photobookOverviewLeft;

  @NonNull
  public final ViewPhotobookOverviewHalfpage photobookOverviewRight;

  private PhotobookDoublepageStandaloneBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ViewPhotobookOverviewHalfpage photobookOverviewLeft,
      @NonNull ViewPhotobookOverviewHalfpage photobookOverviewRight) {
    this.rootView = rootView;
    this.photobookOverviewLeft = photobookOverviewLeft;
    this.photobookOverviewRight = photobookOverviewRight;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookDoublepageStandaloneBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout parameters from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookDoublepageStandaloneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root and not parent,
    // and attaching is handled separately below.
    View root = inflater.inflate(R.layout.photobook_doublepage_standalone, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookDoublepageStandaloneBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Example: if the left half page is found but the right one is not, the break leaves id at
    // R.id.photobookOverviewRight.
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

      // Throws ClassCastException if rootView is not a LinearLayoutCompat.
      return new PhotobookDoublepageStandaloneBinding((LinearLayoutCompat) rootView,
          photobookOverviewLeft, photobookOverviewRight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
