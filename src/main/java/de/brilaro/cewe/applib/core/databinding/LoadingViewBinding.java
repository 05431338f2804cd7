/*
 * Binds the loading_view layout by inflating it straight into a caller-supplied parent, so that
 * parent becomes the binding's root and getRoot returns it rather than a new view. bind checks
 * only for null and looks up no children.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class LoadingViewBinding implements ViewBinding {
  private final View rootView;

  private LoadingViewBinding(View rootView) {
    this.rootView = rootView;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Parent is required because the inflated content is attached to it and the parent itself is
    // then bound as the root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // The two-argument inflate attaches the content to parent at once; bind then receives the
    // parent, not the inflated content.
    inflater.inflate(R.layout.loading_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LoadingViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LoadingViewBinding(rootView);
  }
}
