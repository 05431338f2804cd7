/*
 * Binds the expanded image dialog layout, keeping its ConstraintLayout root and one
 * ExpandedImageView child. inflate builds the tree and hands it to bind. bind finds that single
 * view by id and throws a NullPointerException with its resource name when it is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.ExpandedImageView;

public final class ExpandedImageDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ExpandedImageView expandedImageView;

  /**
   * Private, so instances come only from bind.
   */
  private ExpandedImageDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ExpandedImageView expandedImageView) {
    this.rootView = rootView;
    this.expandedImageView = expandedImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandedImageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandedImageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. addView below does it when asked, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.expanded_image_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandedImageDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.expanded_image_view;
      ExpandedImageView expandedImageView = (ExpandedImageView) rootView.findViewById(id);
      if (expandedImageView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ExpandedImageDialogBinding((ConstraintLayout) rootView, expandedImageView);
    }
    // Only one id is checked, so the message always names expanded_image_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
