/*
 * Wraps the photobook_overview_cell_recycler layout, whose root view is itself a
 * ViewPhotobookOverviewHalfpage, so the root and the single exposed field are the same object.
 * inflate creates a detached root and adds it to the parent only when asked. bind does no id
 * lookup; it only checks for null and casts.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.overview.ViewPhotobookOverviewHalfpage;

public final class PhotobookOverviewCellRecyclerBinding {
  @NonNull
  private final ViewPhotobookOverviewHalfpage rootView;

  @NonNull
  public final ViewPhotobookOverviewHalfpage photobookOverviewCellRecycler;

  private PhotobookOverviewCellRecyclerBinding(@NonNull ViewPhotobookOverviewHalfpage rootView,
      @NonNull ViewPhotobookOverviewHalfpage photobookOverviewCellRecycler) {
    this.rootView = rootView;
    this.photobookOverviewCellRecycler = photobookOverviewCellRecycler;
  }

  @NonNull
  public ViewPhotobookOverviewHalfpage getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookOverviewCellRecyclerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookOverviewCellRecyclerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout parameters here; adding the view is left to the check below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.photobook_overview_cell_recycler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookOverviewCellRecyclerBinding bind(@NonNull View rootView) {
    // This explicit check is needed because no findViewById call follows that would otherwise fail
    // on a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException for any other view type; both fields then receive this same
    // reference.
    ViewPhotobookOverviewHalfpage photobookOverviewCellRecycler = (ViewPhotobookOverviewHalfpage) rootView;

    return new PhotobookOverviewCellRecyclerBinding((ViewPhotobookOverviewHalfpage) rootView,
        photobookOverviewCellRecycler);
  }
}
