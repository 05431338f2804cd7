/*
 * Binds the other_apps_advertisement_layout: a LinearLayout root holding a toolbar and a container
 * found by R.id.content. inflate produces the tree and bind resolves both children by id. It
 * returns them with the root, or throws a NullPointerException that names the missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * Provides direct access to all the views from a view.
 */
public final class OtherAppsAdvertisementLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after checking both children for null.
   */
  private OtherAppsAdvertisementLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout content, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtherAppsAdvertisementLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no parent-derived layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OtherAppsAdvertisementLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the value passed to bind is this layout's root and not the
    // parent.
    View root = inflater.inflate(R.layout.other_apps_advertisement_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OtherAppsAdvertisementLayoutBinding bind(@NonNull View rootView) {
    int id;
    // content is checked before toolbar, so a layout missing both views reports content.
    missingId: {
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout last. A root of another type raises ClassCastException
      // even when both ids are present.
      return new OtherAppsAdvertisementLayoutBinding((LinearLayout) rootView, content, toolbar);
    }
    // Reached only through a break. id then holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
