/*
 * Holds typed references to the views of one bottom navigation bar layout, so callers can reach
 * the info button, its icon and text, and the next button with its icon and two text views without
 * searching for them again. An instance comes from inflate, which builds
 * R.layout.button_navigation_bottom_bar and passes the result to bind, or from calling bind
 * directly on a view that already exists. bind looks up every child once. It either returns a
 * binding with every field filled or throws, so it never hands back a partly filled object.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;

public final class ButtonNavigationBottomBarBinding {
  /**
   * The layout root, exposed through getRoot and getRootLayout. raisedButtonBar points to this
   * same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout infoButton;

  @NonNull
  public final AppCompatImageView infoIcon;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final ConstraintLayout nextButton;

  @NonNull
  public final ImageView nextButtonIcon;

  @NonNull
  public final FittingTextView nextButtonTextBig;

  @NonNull
  public final FittingTextView nextButtonTextSmall;

  /**
   * This is the root view itself, not a separate child. bind gets it by casting rootView rather
   * than by looking up an id.
   */
  @NonNull
  public final ConstraintLayout raisedButtonBar;

  private ButtonNavigationBottomBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout infoButton, @NonNull AppCompatImageView infoIcon,
      @NonNull TextView infoText, @NonNull ConstraintLayout nextButton,
      @NonNull ImageView nextButtonIcon, @NonNull FittingTextView nextButtonTextBig,
      @NonNull FittingTextView nextButtonTextSmall, @NonNull ConstraintLayout raisedButtonBar) {
    this.rootView = rootView;
    this.infoButton = infoButton;
    this.infoIcon = infoIcon;
    this.infoText = infoText;
    this.nextButton = nextButton;
    this.nextButtonIcon = nextButtonIcon;
    this.nextButtonTextBig = nextButtonTextBig;
    this.nextButtonTextSmall = nextButtonTextSmall;
    this.raisedButtonBar = raisedButtonBar;
  }

  /**
   * Returns the root as a plain View. It delegates to getRootLayout, so both accessors return the
   * same instance.
   */
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ButtonNavigationBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build layout parameters for the root even though attaching
   * happens later. When attachToParent is true, parent must be non-null, because addView is called
   * on it directly.
   */
  @NonNull
  public static ButtonNavigationBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached. This way the inflater returns the layout root
    // itself rather than the parent, which it would return if it attached the view.
    View root = inflater.inflate(R.layout.button_navigation_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree contains the expected ids. rootView itself must be a
   * ConstraintLayout, or the casts below throw ClassCastException.
   */
  @NonNull
  public static ButtonNavigationBottomBarBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress. When a lookup fails, this is the id that
    // names the missing view.
    int id;
    // The first null lookup breaks out of this labelled block and skips the rest. For example, if
    // info_button is found but info_icon is absent, id equals R.id.info_icon when control reaches
    // the throw below.
    missingId: {
      id = R.id.info_button;
      ConstraintLayout infoButton = rootView.findViewById(id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.info_icon;
      AppCompatImageView infoIcon = rootView.findViewById(id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = rootView.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.next_button;
      ConstraintLayout nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.next_button_icon;
      ImageView nextButtonIcon = rootView.findViewById(id);
      if (nextButtonIcon == null) {
        break missingId;
      }

      id = R.id.next_button_text_big;
      FittingTextView nextButtonTextBig = rootView.findViewById(id);
      if (nextButtonTextBig == null) {
        break missingId;
      }

      id = R.id.next_button_text_small;
      FittingTextView nextButtonTextSmall = rootView.findViewById(id);
      if (nextButtonTextSmall == null) {
        break missingId;
      }

      // Cast rather than looked up, because the raised bar is the root layout. This step cannot
      // fail, so it leaves id unchanged.
      ConstraintLayout raisedButtonBar = (ConstraintLayout) rootView;

      return new ButtonNavigationBottomBarBinding((ConstraintLayout) rootView, infoButton, infoIcon,
          infoText, nextButton, nextButtonIcon, nextButtonTextBig, nextButtonTextSmall,
          raisedButtonBar);
    }
    // Turns the numeric id into its full resource name, so the exception states which required
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
