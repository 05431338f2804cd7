/*
 * Keeps typed references to the views of a side navigation bar layout: description text, next
 * button and icon, disclaimer, divider, price text and a price detail scroll view. inflate creates
 * R.layout.button_navigation_side_bar and hands the root to bind, and bind can also be called on a
 * view built elsewhere. Each child is found once by id in a fixed order. The first one missing
 * aborts the bind with an exception that names it, so a returned binding always has every field
 * set.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;

public final class ButtonNavigationSideBarBinding {
  /**
   * The LinearLayout root. getRoot and getRootLayout both return it, and raisedButtonBar refers to
   * the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionText;

  /**
   * In this layout, next_button resolves to a FittingTextView, while the bottom bar binding reads
   * the same id as a ConstraintLayout. The declared type depends on the layout the view comes
   * from.
   */
  @NonNull
  public final FittingTextView nextButton;

  @NonNull
  public final AppCompatImageView nextButtonIcon;

  /**
   * Not a child view but the root itself, assigned in bind by casting rootView.
   */
  @NonNull
  public final LinearLayout raisedButtonBar;

  @NonNull
  public final TextView sideBarDisclaimer;

  /**
   * Typed as a plain View, so the lookup succeeds whatever view class the layout uses for the
   * divider.
   */
  @NonNull
  public final View sideBarDivider;

  @NonNull
  public final TextView sideBarPriceText;

  @NonNull
  public final ScrollView sideBarPricedetailscroll;

  private ButtonNavigationSideBarBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionText, @NonNull FittingTextView nextButton,
      @NonNull AppCompatImageView nextButtonIcon, @NonNull LinearLayout raisedButtonBar,
      @NonNull TextView sideBarDisclaimer, @NonNull View sideBarDivider,
      @NonNull TextView sideBarPriceText, @NonNull ScrollView sideBarPricedetailscroll) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.nextButton = nextButton;
    this.nextButtonIcon = nextButtonIcon;
    this.raisedButtonBar = raisedButtonBar;
    this.sideBarDisclaimer = sideBarDisclaimer;
    this.sideBarDivider = sideBarDivider;
    this.sideBarPriceText = sideBarPriceText;
    this.sideBarPricedetailscroll = sideBarPricedetailscroll;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ButtonNavigationSideBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true and parent is null, the addView call below throws
   * NullPointerException. Callers that attach must pass a parent.
   */
  @NonNull
  public static ButtonNavigationSideBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false gives back the layout root, which bind needs. The parent
    // still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.button_navigation_side_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout whose subtree holds all seven looked-up ids. Otherwise a cast
   * fails or the NullPointerException below is thrown.
   */
  @NonNull
  public static ButtonNavigationSideBarBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the view that was not found.
    int id;
    missingId: {
      id = R.id.description_text;
      TextView descriptionText = rootView.findViewById(id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.next_button;
      FittingTextView nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.next_button_icon;
      AppCompatImageView nextButtonIcon = rootView.findViewById(id);
      if (nextButtonIcon == null) {
        break missingId;
      }

      // Assigned between lookups without touching id. This cast cannot produce a null, so it never
      // changes which id a later failure reports.
      LinearLayout raisedButtonBar = (LinearLayout) rootView;

      id = R.id.side_bar_disclaimer;
      TextView sideBarDisclaimer = rootView.findViewById(id);
      if (sideBarDisclaimer == null) {
        break missingId;
      }

      id = R.id.side_bar_divider;
      View sideBarDivider = rootView.findViewById(id);
      if (sideBarDivider == null) {
        break missingId;
      }

      id = R.id.side_bar_price_text;
      TextView sideBarPriceText = rootView.findViewById(id);
      if (sideBarPriceText == null) {
        break missingId;
      }

      id = R.id.side_bar_pricedetailscroll;
      ScrollView sideBarPricedetailscroll = rootView.findViewById(id);
      if (sideBarPricedetailscroll == null) {
        break missingId;
      }

      // The same LinearLayout is passed twice, once as the root and once as raisedButtonBar.
      return new ButtonNavigationSideBarBinding((LinearLayout) rootView, descriptionText, nextButton,
          nextButtonIcon, raisedButtonBar, sideBarDisclaimer, sideBarDivider, sideBarPriceText,
          sideBarPricedetailscroll);
    }
    // Turns the failing numeric id into its resource name for a readable error message. For
    // example, a layout lacking side_bar_divider yields a message ending in that id's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
