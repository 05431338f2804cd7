/*
 * Binds the photo_selection_file layout: a RelativeLayout root holding a UniImage and a
 * SelectionIconView. inflate creates the tree and passes it to bind. bind resolves both children
 * by id and returns them with the root, or throws a NullPointerException that names the first
 * missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.styleselection.SelectionIconView;
import de.brilaro.uni_image.UniImage;

/**
 * Provides direct access to all the views from a view.
 */
public final class PhotoSelectionFileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final UniImage imageView;

  @NonNull
  public final SelectionIconView selectionIcon;

  /**
   * Only bind calls this, after both children are confirmed non-null.
   */
  private PhotoSelectionFileBinding(@NonNull RelativeLayout rootView,
      @NonNull UniImage imageView, @NonNull SelectionIconView selectionIcon) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.selectionIcon = selectionIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoSelectionFileBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent: the root gets no parent-derived layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoSelectionFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching gives the root matching layout params. It also keeps root
    // as this layout's top view for bind.
    View root = inflater.inflate(R.layout.photo_selection_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoSelectionFileBinding bind(@NonNull View rootView) {
    int id;
    // imageView is checked first, then selectionIcon. The label jump leaves id on whichever lookup
    // returned null, so a layout missing both reports imageView.
    missingId: {
      id = R.id.imageView;
      UniImage imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.selectionIcon;
      SelectionIconView selectionIcon = rootView.findViewById(id);
      if (selectionIcon == null) {
        break missingId;
      }

      // The cast to RelativeLayout runs last. A root of another type throws ClassCastException
      // after both lookups have passed.
      return new PhotoSelectionFileBinding((RelativeLayout) rootView, imageView, selectionIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
