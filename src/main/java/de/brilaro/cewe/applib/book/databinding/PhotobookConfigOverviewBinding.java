/*
 * Holds typed references to the views of the photobook_config_overview layout: a bottom bar, a
 * fragment view inside a scroll view, and an optional tab indicator and pager. inflate adds the
 * layout's views straight into the given parent and then binds that parent, so the parent itself
 * becomes the root that getRoot returns. bind can also be called on a hierarchy that is already
 * built. It throws a NullPointerException naming the first required view it cannot find, while the
 * indicator and pager may be absent and stay null.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.FragmentView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

import java.util.Objects;

public final class PhotobookConfigOverviewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ViewButtonNavigationBottomBar bottomBar;

  /**
   * Null when the bound hierarchy has no view with this id, so callers must check it before use;
   * the pager below works the same way.
   */
  @Nullable
  public final TabLayout photobookConfigIndicators;

  @NonNull
  public final FragmentView photobookConfigOverview;

  @NonNull
  public final ScrollView photobookConfigOverviewScroll;

  @Nullable
  public final ViewPager photobookConfigPager;

  private PhotobookConfigOverviewBinding(@NonNull View rootView,
      @NonNull ViewButtonNavigationBottomBar bottomBar,
      @Nullable TabLayout photobookConfigIndicators, @NonNull FragmentView photobookConfigOverview,
      @NonNull ScrollView photobookConfigOverviewScroll, @Nullable ViewPager photobookConfigPager) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.photobookConfigIndicators = photobookConfigIndicators;
    this.photobookConfigOverview = photobookConfigOverview;
    this.photobookConfigOverviewScroll = photobookConfigOverviewScroll;
    this.photobookConfigPager = photobookConfigPager;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotobookConfigOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The layout's views are attached to parent rather than to a root of their own, so without a
    // parent there would be nothing to bind.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.photobook_config_overview, parent);
    // The parent is bound, not a new view, because the inflated children now live inside it.
    return bind(parent);
  }

  @NonNull
  public static PhotobookConfigOverviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Example: if bottom_bar is found but photobook_config_overview is not, id holds
    // R.id.photobook_config_overview when the break happens, and that name goes into the message.
    missingId: {
      id = R.id.bottom_bar;
      ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      // Optional lookup with no null check, so a missing indicator is stored as null instead of
      // stopping the binding.
      id = R.id.photobook_config_indicators;
      TabLayout photobookConfigIndicators = rootView.findViewById(id);

      id = R.id.photobook_config_overview;
      FragmentView photobookConfigOverview = rootView.findViewById(id);
      if (photobookConfigOverview == null) {
        break missingId;
      }

      id = R.id.photobook_config_overview_scroll;
      ScrollView photobookConfigOverviewScroll = rootView.findViewById(id);
      if (photobookConfigOverviewScroll == null) {
        break missingId;
      }

      id = R.id.photobook_config_pager;
      ViewPager photobookConfigPager = rootView.findViewById(id);

      return new PhotobookConfigOverviewBinding(rootView, bottomBar, photobookConfigIndicators,
          photobookConfigOverview, photobookConfigOverviewScroll, photobookConfigPager);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
