/*
 * Wraps the project_details_preview layout, exposing its RelativeLayout root and the image_frame
 * FrameLayout inside it. The inflate methods end in bind, which needs exactly one lookup. If
 * image_frame is not found, the labeled block is left and a NullPointerException names that id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ProjectDetailsPreviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout imageFrame;

  private ProjectDetailsPreviewBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout imageFrame) {
    this.rootView = rootView;
    this.imageFrame = imageFrame;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectDetailsPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectDetailsPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.project_details_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectDetailsPreviewBinding bind(@NonNull View rootView) {
    int id;
    // With a single required view, the labeled block keeps the same exit path as the other
    // bindings: a break skips the constructor and falls through to the error.
    missingId: {
      id = R.id.image_frame;
      FrameLayout imageFrame = rootView.findViewById(id);
      if (imageFrame == null) {
        break missingId;
      }

      // Throws a ClassCastException when the root is not a RelativeLayout.
      return new ProjectDetailsPreviewBinding((RelativeLayout) rootView, imageFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
