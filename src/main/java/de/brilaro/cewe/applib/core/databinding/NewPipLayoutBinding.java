/*
 * Binds the new_pip layout: a constraint root with a bottom button bar, a scroll view holding
 * several text fields and, optionally, a slideshow with indicator tabs and a slides side list.
 * inflate creates the tree and delegates to bind. bind checks the required children in a fixed
 * order and throws on the first one absent. The three slideshow-related children are looked up
 * without any check and may be null. The root doubles as newPipContent, so that field and
 * getRootView return the same object.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

@SuppressWarnings("all")
public final class NewPipLayoutBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewButtonNavigationBottomBar newPipBottombar;

  /**
   * Same object as rootView, because bind casts the root instead of searching for a child.
   */
  @NonNull
  public final ConstraintLayout newPipContent;

  @NonNull
  public final AppCompatTextView newPipDeliveryTime;

  @NonNull
  public final AppCompatTextView newPipHeadline;

  @NonNull
  public final AppCompatTextView newPipInfotext;

  @NonNull
  public final AppCompatTextView newPipKeyPoints;

  @NonNull
  public final LinearLayoutCompat newPipScrollContent;

  @NonNull
  public final ScrollView newPipScrollview;

  /**
   * Null when the bound tree has no new_pip_slides_sideview, so every use must check for null
   * first.
   */
  @Nullable
  public final ListView newPipSlidesSideview;

  /**
   * Nullable like the side list, and bind never requires it.
   */
  @Nullable
  public final ViewPager newPipSlideshow;

  /**
   * Nullable, and looked up independently of newPipSlideshow, so either one can be present without
   * the other.
   */
  @Nullable
  public final TabLayout newPipSlideshowIndicators;

  @NonNull
  public final AppCompatTextView newPipSubtitle;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private NewPipLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewButtonNavigationBottomBar newPipBottombar, @NonNull ConstraintLayout newPipContent,
      @NonNull AppCompatTextView newPipDeliveryTime, @NonNull AppCompatTextView newPipHeadline,
      @NonNull AppCompatTextView newPipInfotext, @NonNull AppCompatTextView newPipKeyPoints,
      @NonNull LinearLayoutCompat newPipScrollContent, @NonNull ScrollView newPipScrollview,
      @Nullable ListView newPipSlidesSideview, @Nullable ViewPager newPipSlideshow,
      @Nullable TabLayout newPipSlideshowIndicators, @NonNull AppCompatTextView newPipSubtitle) {
    this.rootView = rootView;
    this.newPipBottombar = newPipBottombar;
    this.newPipContent = newPipContent;
    this.newPipDeliveryTime = newPipDeliveryTime;
    this.newPipHeadline = newPipHeadline;
    this.newPipInfotext = newPipInfotext;
    this.newPipKeyPoints = newPipKeyPoints;
    this.newPipScrollContent = newPipScrollContent;
    this.newPipScrollview = newPipScrollview;
    this.newPipSlidesSideview = newPipSlidesSideview;
    this.newPipSlideshow = newPipSlideshow;
    this.newPipSlideshowIndicators = newPipSlideshowIndicators;
    this.newPipSubtitle = newPipSubtitle;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static NewPipLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewPipLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.new_pip_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewPipLayoutBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    // The slides side view, slideshow and its indicators are optional.
    int id;
    missingId: {
      id = R.id.new_pip_bottombar;
      // The bottom bar is checked first, so when several required children are missing the
      // exception names new_pip_bottombar.
      ViewButtonNavigationBottomBar newPipBottombar = (ViewButtonNavigationBottomBar) rootView.findViewById(id);
      if (newPipBottombar == null) {
        break missingId;
      }

      // There is no lookup and no update of id here; the content field is the root itself, and the
      // cast throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout newPipContent = (ConstraintLayout) rootView;

      id = R.id.new_pip_delivery_time;
      AppCompatTextView newPipDeliveryTime = (AppCompatTextView) rootView.findViewById(id);
      if (newPipDeliveryTime == null) {
        break missingId;
      }

      id = R.id.new_pip_headline;
      AppCompatTextView newPipHeadline = (AppCompatTextView) rootView.findViewById(id);
      if (newPipHeadline == null) {
        break missingId;
      }

      id = R.id.new_pip_infotext;
      AppCompatTextView newPipInfotext = (AppCompatTextView) rootView.findViewById(id);
      if (newPipInfotext == null) {
        break missingId;
      }

      id = R.id.new_pip_key_points;
      AppCompatTextView newPipKeyPoints = (AppCompatTextView) rootView.findViewById(id);
      if (newPipKeyPoints == null) {
        break missingId;
      }

      id = R.id.new_pip_scroll_content;
      LinearLayoutCompat newPipScrollContent = (LinearLayoutCompat) rootView.findViewById(id);
      if (newPipScrollContent == null) {
        break missingId;
      }

      id = R.id.new_pip_scrollview;
      ScrollView newPipScrollview = (ScrollView) rootView.findViewById(id);
      if (newPipScrollview == null) {
        break missingId;
      }

      // The optional lookups pass the id constant directly instead of assigning id, so a missing
      // side list, slideshow or indicator bar never reaches the exception; a null result is stored
      // as is, since casting null succeeds.
      ListView newPipSlidesSideview = (ListView) rootView.findViewById(R.id.new_pip_slides_sideview);

      ViewPager newPipSlideshow = (ViewPager) rootView.findViewById(R.id.new_pip_slideshow);

      TabLayout newPipSlideshowIndicators = (TabLayout) rootView.findViewById(R.id.new_pip_slideshow_indicators);

      // The subtitle comes after the optional views in the lookup order but is still required, so
      // its absence aborts the bind.
      id = R.id.new_pip_subtitle;
      AppCompatTextView newPipSubtitle = (AppCompatTextView) rootView.findViewById(id);
      if (newPipSubtitle == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as newPipContent.
      return new NewPipLayoutBinding((ConstraintLayout) rootView, newPipBottombar, newPipContent,
          newPipDeliveryTime, newPipHeadline, newPipInfotext, newPipKeyPoints, newPipScrollContent,
          newPipScrollview, newPipSlidesSideview, newPipSlideshow, newPipSlideshowIndicators,
          newPipSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, when only the subtitle is absent, id still holds new_pip_subtitle and the
    // message carries that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
