/*
 * Binds the photo_selection_root layout, whose top view is itself a RecyclerView. inflate builds
 * it and bind wraps it, with no lookup by id. Both rootView and recyclerView refer to that same
 * RecyclerView.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * Provides direct access to all the views from a view.
 */
public final class PhotoSelectionRootBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Both parameters receive the same object from bind.
   */
  private PhotoSelectionRootBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoSelectionRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoSelectionRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so bind receives the RecyclerView itself and not the parent.
    View root = inflater.inflate(R.layout.photo_selection_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoSelectionRootBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java and no findViewById call would fail here. Without this check,
    // a null root would yield a binding whose @NonNull fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the list itself. A root that is not a RecyclerView throws ClassCastException
    // here.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new PhotoSelectionRootBinding((RecyclerView) rootView, recyclerView);
  }
}
