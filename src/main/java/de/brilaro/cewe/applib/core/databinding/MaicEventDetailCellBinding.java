/*
 * Binds the maic_event_detail_cell layout by inflating it into a required parent and then
 * searching that parent for an image view and a selection icon. The parent becomes the root, so
 * getRoot returns the caller's own view group, and bind throws unless both children are found.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.styleselection.SelectionIconView;
import de.brilaro.uni_image.UniImage;

public final class MaicEventDetailCellBinding implements ViewBinding {
  private final View rootView;

  public final UniImage imageView;

  public final SelectionIconView selectionIcon;

  private MaicEventDetailCellBinding(View rootView, UniImage imageView,
      SelectionIconView selectionIcon) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.selectionIcon = selectionIcon;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MaicEventDetailCellBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Parent cannot be null because the layout is attached to it and the parent is then bound as
    // the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // Attaching immediately is required here: bind searches parent for the children, which are
    // only present after this call.
    inflater.inflate(R.layout.maic_event_detail_cell, parent);
    return bind(parent);
  }

  @NonNull
  public static MaicEventDetailCellBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // Lookups stop at the first null; if imageView is absent, id is R.id.imageView and
    // selectionIcon is never searched.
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

      // The root keeps the plain View type because any view group passed as parent is accepted
      // without a cast.
      return new MaicEventDetailCellBinding(rootView, imageView, selectionIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
