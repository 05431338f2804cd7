/*
 * Binds the photobook_overview_controller_view layout: a FrameLayout root holding a bottom bar, a
 * content RelativeLayout, a loading view and the photobook overview view. All four children are
 * required. bind checks them in that order and throws a NullPointerException with the resource
 * name of the first one missing. inflate builds a detached root, optionally adds it to a parent,
 * and hands it to bind.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib_book.overview.PhotobookOverviewView;

public final class PhotobookOverviewControllerViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewButtonNavigationBottomBar bottomBar;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final PhotobookOverviewView photobookOverview;

  private PhotobookOverviewControllerViewBinding(@NonNull FrameLayout rootView,
      @NonNull ViewButtonNavigationBottomBar bottomBar, @NonNull RelativeLayout content,
      @NonNull LoadingView loadingView, @NonNull PhotobookOverviewView photobookOverview) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.content = content;
    this.loadingView = loadingView;
    this.photobookOverview = photobookOverview;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookOverviewControllerViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for detached inflation with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotobookOverviewControllerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the FrameLayout root and not
    // parent.
    View root = inflater.inflate(R.layout.photobook_overview_controller_view, parent, false);
    // When this is true, parent must not be null, since the root is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotobookOverviewControllerViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Example: with bottom_bar and content present but no loadingView, the break leaves id at
    // R.id.loadingView, and the message names it.
    missingId: {
      id = R.id.bottom_bar;
      ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LoadingView loadingView = rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.photobookOverview;
      PhotobookOverviewView photobookOverview = rootView.findViewById(id);
      if (photobookOverview == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the root is a FrameLayout.
      return new PhotobookOverviewControllerViewBinding((FrameLayout) rootView, bottomBar, content,
          loadingView, photobookOverview);
    }
    // Reached only after a break; getResourceName gives the package, type and entry name of the
    // failing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
