/*
 * Binds the order success screen: a constraint root holding an app bar, a toolbar, a graphic, a
 * linear content area and a bottom raised-button bar. inflate creates the tree and hands it to
 * bind. bind looks up all five children in a fixed order and throws on the first one absent, so a
 * binding it returns has every field non-null.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

@SuppressWarnings("all")
public final class OrderSuccessBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final AppCompatImageView orderSuccessGraphic;

  @NonNull
  public final Toolbar toolbar;

  /**
   * A separate child, not the root, so content added here sits among the other children of the
   * constraint root.
   */
  @NonNull
  public final LinearLayout vcsContent;

  @NonNull
  public final ViewButtonNavigationBottomBar vcsRaisedButtonBar;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private OrderSuccessBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull AppCompatImageView orderSuccessGraphic, @NonNull Toolbar toolbar,
      @NonNull LinearLayout vcsContent,
      @NonNull ViewButtonNavigationBottomBar vcsRaisedButtonBar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.orderSuccessGraphic = orderSuccessGraphic;
    this.toolbar = toolbar;
    this.vcsContent = vcsContent;
    this.vcsRaisedButtonBar = vcsRaisedButtonBar;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static OrderSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attaching; when attachToParent is true the addView
    // below needs a non-null parent.
    View root = inflater.inflate(R.layout.order_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderSuccessBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      // The app bar is checked first, so when several children are missing the exception names
      // app_bar.
      id = R.id.app_bar;
      AppBarLayout appBar = (AppBarLayout) rootView.findViewById(id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.order_success_graphic;
      AppCompatImageView orderSuccessGraphic = (AppCompatImageView) rootView.findViewById(id);
      if (orderSuccessGraphic == null) {
        break missingId;
      }

      // findViewById searches the whole subtree, so the toolbar is found wherever it sits under
      // the root, including inside another child.
      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vcs_content;
      LinearLayout vcsContent = (LinearLayout) rootView.findViewById(id);
      if (vcsContent == null) {
        break missingId;
      }

      // The button bar is the last required lookup; passing it means every field of the binding is
      // set.
      id = R.id.vcs_raised_button_bar;
      ViewButtonNavigationBottomBar vcsRaisedButtonBar = (ViewButtonNavigationBottomBar) rootView.findViewById(id);
      if (vcsRaisedButtonBar == null) {
        break missingId;
      }

      // Casting the root to ConstraintLayout throws ClassCastException for any other root type.
      return new OrderSuccessBinding((ConstraintLayout) rootView, appBar, orderSuccessGraphic,
          toolbar, vcsContent, vcsRaisedButtonBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message names whichever of the five ids was being looked up when a null came back.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
