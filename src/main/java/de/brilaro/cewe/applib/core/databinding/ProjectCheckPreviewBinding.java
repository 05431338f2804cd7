/*
 * Binds the project_check_preview layout: a text view, an image view and a ConstraintLayout root.
 * inflate passes the root into bind, which finds the two child ids and fails with a
 * NullPointerException naming the first one missing. The root itself is reused as previewLayout,
 * so that field and getRoot return the same object.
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

public final class ProjectCheckPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as TextView, so whichever TextView subclass carries preview_edit_text fits this field.
   */
  @NonNull
  public final TextView previewEditText;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final ConstraintLayout previewLayout;

  private ProjectCheckPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView previewEditText, @NonNull ImageView previewImage,
      @NonNull ConstraintLayout previewLayout) {
    this.rootView = rootView;
    this.previewEditText = previewEditText;
    this.previewImage = previewImage;
    this.previewLayout = previewLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectCheckPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectCheckPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.project_check_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectCheckPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.preview_edit_text;
      TextView previewEditText = rootView.findViewById(id);
      if (previewEditText == null) {
        break missingId;
      }

      id = R.id.preview_image;
      ImageView previewImage = rootView.findViewById(id);
      if (previewImage == null) {
        break missingId;
      }

      // previewLayout needs no lookup because it is the root. If the root is not a
      // ConstraintLayout, this cast throws a ClassCastException after both children were found.
      ConstraintLayout previewLayout = (ConstraintLayout) rootView;

      return new ProjectCheckPreviewBinding((ConstraintLayout) rootView, previewEditText,
          previewImage, previewLayout);
    }
    // id holds the last attempted lookup, so the name reported is preview_edit_text or
    // preview_image, never the root's own id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
