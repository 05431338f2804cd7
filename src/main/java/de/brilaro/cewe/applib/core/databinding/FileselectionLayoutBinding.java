/*
 * Binds the file selection layout, whose views are inflated straight into a parent the caller
 * gives, not under a root of their own. inflate adds them to the parent and then binds the parent
 * itself. getRoot therefore returns that parent, and the one required loading frame is found among
 * its descendants.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;

import java.util.Objects;

public final class FileselectionLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LoadingFrame fileselectionLoadingframe;

  /**
   * Private; the root is whatever view was passed to bind, with no cast.
   */
  private FileselectionLayoutBinding(@NonNull View rootView,
      @NonNull LoadingFrame fileselectionLoadingframe) {
    this.rootView = rootView;
    this.fileselectionLoadingframe = fileselectionLoadingframe;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FileselectionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because the views go into it and it becomes the root. A null parent fails
    // at once with a NullPointerException whose message is "parent".
    Objects.requireNonNull(parent, "parent");
    // This two-argument inflate attaches to parent as it inflates, and the class has no detached
    // inflate variant.
    inflater.inflate(R.layout.fileselection_layout, parent);
    // Binds parent rather than the inflated view, so the lookup searches the parent's whole
    // subtree.
    return bind(parent);
  }

  @NonNull
  public static FileselectionLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.fileselection_loadingframe;
      LoadingFrame fileselectionLoadingframe = (LoadingFrame) rootView.findViewById(id);
      if (fileselectionLoadingframe == null) {
        break missingId;
      }

      // No cast, so any View type is accepted as the root.
      return new FileselectionLayoutBinding(rootView, fileselectionLoadingframe);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
