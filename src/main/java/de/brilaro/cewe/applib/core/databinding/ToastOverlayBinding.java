/*
 * Binds R.layout.toast_overlay, a ConstraintLayout that holds an ImageView and a TextView, to
 * typed fields. inflate builds the tree, optionally adds it to a parent, and passes the root to
 * bind. bind resolves toastDrawable, then toastText, and throws a NullPointerException naming the
 * first missing id. The private constructor sets the fields once, so a binding always refers to
 * the views of a single inflated tree.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ToastOverlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView toastDrawable;

  @NonNull
  public final TextView toastText;

  private ToastOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView toastDrawable, @NonNull TextView toastText) {
    this.rootView = rootView;
    this.toastDrawable = toastDrawable;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached overlay; the caller decides where getRoot() is placed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching picks up parent's layout params. attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.toast_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastOverlayBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    // Lookups run in field order. If only toastText is missing, id has already moved on to
    // R.id.toastText, so the message names toastText and not toastDrawable.
    missingId: {
      id = R.id.toastDrawable;
      ImageView toastDrawable = rootView.findViewById(id);
      if (toastDrawable == null) {
        break missingId;
      }

      id = R.id.toastText;
      TextView toastText = rootView.findViewById(id);
      if (toastText == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a ConstraintLayout.
      return new ToastOverlayBinding((ConstraintLayout) rootView, toastDrawable, toastText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
