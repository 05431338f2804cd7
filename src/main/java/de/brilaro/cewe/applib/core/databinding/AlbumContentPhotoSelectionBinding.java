/*
 * Gives typed, non-null access to the seven child views of the album_content_photo_selection
 * layout, whose root is a RelativeLayout. Callers either inflate a fresh layout or bind an already
 * inflated one, and both paths reach bind. bind checks the ids in a fixed order (barContainer,
 * emptyView, loadingView, recyclerView, reductionBar, selectionBar, swipeRefresh) and constructs
 * the binding only after every lookup succeeded. A missing view aborts with a NullPointerException
 * that names it, so a layout edit that drops or renames one of these ids surfaces at the first
 * bind rather than later as a null field.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.views.detail.MaicImageReductionBar;
import de.brilaro.cewe.applib.core.states.photoselection.selectionbar.SelectionBar;
import de.brilaro.cewe.applib.core.ui.views.LoadingView;

public final class AlbumContentPhotoSelectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout barContainer;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaicImageReductionBar reductionBar;

  @NonNull
  public final SelectionBar selectionBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private AlbumContentPhotoSelectionBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout barContainer, @NonNull LinearLayout emptyView,
      @NonNull LoadingView loadingView, @NonNull RecyclerView recyclerView,
      @NonNull MaicImageReductionBar reductionBar, @NonNull SelectionBar selectionBar,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.barContainer = barContainer;
    this.emptyView = emptyView;
    this.loadingView = loadingView;
    this.recyclerView = recyclerView;
    this.reductionBar = reductionBar;
    this.selectionBar = selectionBar;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlbumContentPhotoSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent: the root gets no parent-derived
    // layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlbumContentPhotoSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is honoured by the addView call below rather than by the inflater; with
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.album_content_photo_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlbumContentPhotoSelectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookup order matters only for the error: if both emptyView and swipeRefresh were absent,
    // the message names emptyView because its check runs first.
    missingId: {
      // Lookups use rootView.findViewById, which searches the root and its descendants, so these
      // views may be nested at any depth.
      id = R.id.barContainer;
      LinearLayout barContainer = rootView.findViewById(id);
      if (barContainer == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LoadingView loadingView = rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.reductionBar;
      MaicImageReductionBar reductionBar = rootView.findViewById(id);
      if (reductionBar == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      SelectionBar selectionBar = rootView.findViewById(id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = rootView.findViewById(id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, matching the field type; the cast throws
      // ClassCastException otherwise.
      return new AlbumContentPhotoSelectionBinding((RelativeLayout) rootView, barContainer,
          emptyView, loadingView, recyclerView, reductionBar, selectionBar, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
