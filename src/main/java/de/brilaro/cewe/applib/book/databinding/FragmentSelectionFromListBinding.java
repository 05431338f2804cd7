/*
 * Binds the fragment_selection_from_list layout: a ConstraintLayout root with an app bar, a
 * toolbar, a bottom navigation bar, a list area and an image that may be absent. inflate leads
 * into bind. bind requires barlayout, the bottom bar, the recycler view and the toolbar, while the
 * image is taken as found, possibly null. Callers must null-check photobookConfigImageview before
 * use; every other field is non-null once bind returns.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;

import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.uni_image.UniImage;

public final class FragmentSelectionFromListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout barlayout;

  @NonNull
  public final ViewButtonNavigationBottomBar photobookConfigBottombar;

  /**
   * This field is null when the bound layout has no photobook_config_imageview. bind never throws
   * because of it.
   */
  @Nullable
  public final UniImage photobookConfigImageview;

  /**
   * The field is typed as a plain View, so the lookup accepts any view class found under
   * photobook_config_recycler. Callers that need a specific type must cast it themselves.
   */
  @NonNull
  public final View photobookConfigRecycler;

  @NonNull
  public final UIToolBar toolbar;

  private FragmentSelectionFromListBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout barlayout,
      @NonNull ViewButtonNavigationBottomBar photobookConfigBottombar,
      @Nullable UniImage photobookConfigImageview, @NonNull View photobookConfigRecycler,
      @NonNull UIToolBar toolbar) {
    this.rootView = rootView;
    this.barlayout = barlayout;
    this.photobookConfigBottombar = photobookConfigBottombar;
    this.photobookConfigImageview = photobookConfigImageview;
    this.photobookConfigRecycler = photobookConfigRecycler;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectionFromListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectionFromListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so that parent's layout params still apply. It is attached by
    // hand below when requested.
    View root = inflater.inflate(R.layout.fragment_selection_from_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectionFromListBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.barlayout;
      AppBarLayout barlayout = rootView.findViewById(id);
      if (barlayout == null) {
        break missingId;
      }

      id = R.id.photobook_config_bottombar;
      ViewButtonNavigationBottomBar photobookConfigBottombar = rootView.findViewById(id);
      if (photobookConfigBottombar == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant.
      UniImage photobookConfigImageview = rootView.findViewById(R.id.photobook_config_imageview);

      // The optional image lookup above does not touch id. A later miss therefore still reports
      // its own name: a missing photobook_config_recycler is reported as such, even if the image
      // was absent too.
      id = R.id.photobook_config_recycler;
      View photobookConfigRecycler = rootView.findViewById(id);
      if (photobookConfigRecycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      UIToolBar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all four required views are found. It
      // throws ClassCastException if the root has another type.
      return new FragmentSelectionFromListBinding((ConstraintLayout) rootView, barlayout,
          photobookConfigBottombar, photobookConfigImageview, photobookConfigRecycler, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
