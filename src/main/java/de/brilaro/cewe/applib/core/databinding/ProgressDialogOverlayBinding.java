/*
 * Binds the views of the progress_dialog_overlay layout to typed fields: the progress bar, the
 * title, description and cancel texts, and the inner linear layout. Callers either inflate the
 * layout through one of the inflate methods, which both end in bind, or pass an already inflated
 * root straight to bind. bind looks up each required id under the root and, once all are found,
 * builds the immutable holder. The first id found missing stops the lookup and is named in a
 * NullPointerException.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ProgressDialogOverlayBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; it is the same object bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressOverlayBar;

  @NonNull
  public final TextView progressOverlayCancel;

  @NonNull
  public final TextView progressOverlayDescription;

  @NonNull
  public final LinearLayout progressOverlayLayout;

  @NonNull
  public final TextView progressOverlayTitle;

  private ProgressDialogOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressOverlayBar, @NonNull TextView progressOverlayCancel,
      @NonNull TextView progressOverlayDescription, @NonNull LinearLayout progressOverlayLayout,
      @NonNull TextView progressOverlayTitle) {
    this.rootView = rootView;
    this.progressOverlayBar = progressOverlayBar;
    this.progressOverlayCancel = progressOverlayCancel;
    this.progressOverlayDescription = progressOverlayDescription;
    this.progressOverlayLayout = progressOverlayLayout;
    this.progressOverlayTitle = progressOverlayTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout parameters from a
   * parent.
   */
  @NonNull
  public static ProgressDialogOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false so the parent only supplies layout parameters, then adds the
   * root itself when asked. If attachToParent is true and parent is null, addView throws a
   * NullPointerException.
   */
  @NonNull
  public static ProgressDialogOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.progress_dialog_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressDialogOverlayBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it names the view that was not found.
    int id;
    // A failed lookup breaks out of this labeled block, skips the constructor and falls through to
    // the error path. Lookups run in field order, so only the first missing id is reported even if
    // several are absent.
    missingId: {
      id = R.id.progressOverlayBar;
      ProgressBar progressOverlayBar = rootView.findViewById(id);
      if (progressOverlayBar == null) {
        break missingId;
      }

      id = R.id.progressOverlayCancel;
      TextView progressOverlayCancel = rootView.findViewById(id);
      if (progressOverlayCancel == null) {
        break missingId;
      }

      id = R.id.progressOverlayDescription;
      TextView progressOverlayDescription = rootView.findViewById(id);
      if (progressOverlayDescription == null) {
        break missingId;
      }

      id = R.id.progressOverlayLayout;
      LinearLayout progressOverlayLayout = rootView.findViewById(id);
      if (progressOverlayLayout == null) {
        break missingId;
      }

      id = R.id.progressOverlayTitle;
      TextView progressOverlayTitle = rootView.findViewById(id);
      if (progressOverlayTitle == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is not a ConstraintLayout, even when all
      // five children were found.
      return new ProgressDialogOverlayBinding((ConstraintLayout) rootView, progressOverlayBar,
          progressOverlayCancel, progressOverlayDescription, progressOverlayLayout,
          progressOverlayTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
