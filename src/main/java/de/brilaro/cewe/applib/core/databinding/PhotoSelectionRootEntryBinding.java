/*
 * Binds the photo_selection_root_entry layout: a CardView root holding a title, a description, a
 * background ImageView and a UniImage. inflate builds one entry and passes it to bind. bind
 * resolves the four children by id and returns them with the root, or throws a
 * NullPointerException that names the first id not found.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.uni_image.UniImage;

/**
 * Provides direct access to all the views from a view.
 */
public final class PhotoSelectionRootEntryBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView description;

  /**
   * Looked up through R.id.icon_background, which uses underscores, unlike the field name.
   */
  @NonNull
  public final ImageView iconBackground;

  @NonNull
  public final UniImage imageView;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, and only after every child has been found.
   */
  private PhotoSelectionRootEntryBinding(@NonNull CardView rootView, @NonNull TextView description,
      @NonNull ImageView iconBackground, @NonNull UniImage imageView, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.iconBackground = iconBackground;
    this.imageView = imageView;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoSelectionRootEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the card gets no parent-derived layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoSelectionRootEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only to derive layout params. It is attached separately, so bind always
    // receives the card root.
    View root = inflater.inflate(R.layout.photo_selection_root_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  // CHECKSTYLE:OFF
  public static PhotoSelectionRootEntryBinding bind(@NonNull View rootView) {
    int id;
    // Checks run description, icon_background, imageView, title. For example, if only title is
    // absent, three lookups succeed, id ends as R.id.title, and the message names it.
    missingId: {
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon_background;
      ImageView iconBackground = rootView.findViewById(id);
      if (iconBackground == null) {
        break missingId;
      }

      id = R.id.imageView;
      UniImage imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast to CardView follows all four lookups. A root of another type throws
      // ClassCastException even when every child is present.
      return new PhotoSelectionRootEntryBinding((CardView) rootView, description, iconBackground,
          imageView, title);
    }
    // Reached only through a break, with id holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
  // CHECKSTYLE:ON
}
