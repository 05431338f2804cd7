/*
 * Binds R.layout.style_selection_view, keeping its one recyclerView child only as a plain View.
 * inflate does not create a separate root: it inflates the layout's content straight into the
 * given parent and then binds that parent, so the parent itself becomes the binding's root.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

public final class StyleSelectionViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View recyclerView;

  private StyleSelectionViewBinding(@NonNull View rootView, @NonNull View recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StyleSelectionViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent cannot be null here, because the layout is inflated into it and it becomes the root.
    Objects.requireNonNull(parent, "parent");
    // The two-argument inflate attaches to a non-null parent, so the new children end up inside
    // parent, not in a detached tree.
    inflater.inflate(R.layout.style_selection_view, parent);
    // Searching parent covers all its descendants, including views it held before this call.
    return bind(parent);
  }

  @NonNull
  public static StyleSelectionViewBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.recyclerView;
      View recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      return new StyleSelectionViewBinding(rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
