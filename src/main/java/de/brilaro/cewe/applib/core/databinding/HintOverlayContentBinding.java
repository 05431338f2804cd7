/*
 * Binds the hint_overlay_content layout, a ConstraintLayout with a close text, an icon, an info
 * text, a title text and the LinearLayout around the title. inflate creates the tree and passes it
 * to bind, which looks up the five views by ID and either returns a holder with all of them or
 * throws naming the first one missing.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class HintOverlayContentBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final TextView hintOverlayClose;

  public final ImageView hintOverlayIcon;

  public final TextView hintOverlayInfo;

  public final TextView hintOverlayTitle;

  public final LinearLayout hintOverlayTitleLayout;

  private HintOverlayContentBinding(ConstraintLayout rootView, TextView hintOverlayClose,
      ImageView hintOverlayIcon, TextView hintOverlayInfo, TextView hintOverlayTitle,
      LinearLayout hintOverlayTitleLayout) {
    this.rootView = rootView;
    this.hintOverlayClose = hintOverlayClose;
    this.hintOverlayIcon = hintOverlayIcon;
    this.hintOverlayInfo = hintOverlayInfo;
    this.hintOverlayTitle = hintOverlayTitle;
    this.hintOverlayTitleLayout = hintOverlayTitleLayout;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HintOverlayContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HintOverlayContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params only; the view is added afterwards if requested, which needs
    // parent to be non-null.
    View root = inflater.inflate(R.layout.hint_overlay_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HintOverlayContentBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // Lookups run in the order close, icon, info, title, title layout, and the first one that
    // returns null leaves the block. Example: if only hintOverlayInfo is missing, close and icon
    // are found, id is set to R.id.hintOverlayInfo, and the error names that ID; the title and
    // title layout are not checked at all. findViewById searches the whole subtree, so a nested
    // view such as the title inside its layout is still found.
    missingId: {
      id = R.id.hintOverlayClose;
      TextView hintOverlayClose = rootView.findViewById(id);
      if (hintOverlayClose == null) {
        break missingId;
      }

      id = R.id.hintOverlayIcon;
      ImageView hintOverlayIcon = rootView.findViewById(id);
      if (hintOverlayIcon == null) {
        break missingId;
      }

      id = R.id.hintOverlayInfo;
      TextView hintOverlayInfo = rootView.findViewById(id);
      if (hintOverlayInfo == null) {
        break missingId;
      }

      id = R.id.hintOverlayTitle;
      TextView hintOverlayTitle = rootView.findViewById(id);
      if (hintOverlayTitle == null) {
        break missingId;
      }

      id = R.id.hintOverlayTitleLayout;
      LinearLayout hintOverlayTitleLayout = rootView.findViewById(id);
      if (hintOverlayTitleLayout == null) {
        break missingId;
      }

      // Reached only when all five views exist; the root cast throws ClassCastException if the
      // layout root is not a ConstraintLayout.
      return new HintOverlayContentBinding((ConstraintLayout) rootView, hintOverlayClose,
          hintOverlayIcon, hintOverlayInfo, hintOverlayTitle, hintOverlayTitleLayout);
    }
    // The numeric ID is resolved to a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
