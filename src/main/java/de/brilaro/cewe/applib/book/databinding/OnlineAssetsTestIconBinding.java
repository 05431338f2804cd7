/*
 * Binds the online_assets_test_icon layout, whose root is itself a single ImageView with no
 * children to look up. Both inflate overloads end in bind, which only checks the root for null and
 * casts it.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.book.R;

import java.util.Objects;

public final class OnlineAssetsTestIconBinding {
  @NonNull
  private final ImageView rootView;

  private OnlineAssetsTestIconBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static OnlineAssetsTestIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnlineAssetsTestIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.online_assets_test_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnlineAssetsTestIconBinding bind(@NonNull View rootView) {
    // A null root throws an NPE naming "rootView". A root that is not an ImageView throws
    // ClassCastException at the cast below.
    Objects.requireNonNull(rootView, "rootView");
    return new OnlineAssetsTestIconBinding((ImageView) rootView);
  }
}
