/*
 * Binds the photo_selection_folder layout: a MaskedFrameLayout root holding a UniImage and two
 * text views, one for a title and one for a selected count. inflate builds the tree and hands it
 * to bind. bind resolves the three children by id and returns them with the root. If any child is
 * absent it throws a NullPointerException that names that id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.uni_image.UniImage;

/**
 * Provides direct access to all the views from a view.
 */
public final class PhotoSelectionFolderBinding implements ViewBinding {
  /**
   * The root is typed as MaskedFrameLayout, so getRoot returns that type directly without a cast
   * by the caller.
   */
  @NonNull
  private final MaskedFrameLayout rootView;

  @NonNull
  public final UniImage imageView;

  @NonNull
  public final TextView selectedCount;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances only come from bind, which has checked every child.
   */
  private PhotoSelectionFolderBinding(@NonNull MaskedFrameLayout rootView,
      @NonNull UniImage imageView, @NonNull TextView selectedCount, @NonNull TextView title) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.selectedCount = selectedCount;
    this.title = title;
  }

  @Override
  @NonNull
  public MaskedFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoSelectionFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoSelectionFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params, and attaching is done by hand. bind therefore always
    // gets the folder layout's own root.
    View root = inflater.inflate(R.layout.photo_selection_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoSelectionFolderBinding bind(@NonNull View rootView) {
    int id;
    // R.id.imageView and R.id.title are the same constants other layouts use, but findViewById
    // searches only this root and its descendants. Lookups run imageView, selectedCount, title,
    // and the first null stops the sequence.
    missingId: {
      id = R.id.imageView;
      UniImage imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.selectedCount;
      TextView selectedCount = rootView.findViewById(id);
      if (selectedCount == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The MaskedFrameLayout cast comes after all three lookups, so a root of another type fails
      // with ClassCastException.
      return new PhotoSelectionFolderBinding((MaskedFrameLayout) rootView, imageView, selectedCount,
          title);
    }
    // id still holds the lookup that broke out, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
