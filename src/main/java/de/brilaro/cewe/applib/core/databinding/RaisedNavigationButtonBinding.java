/*
 * Wraps the root of the raised_navigation_button layout, which must be a Button, in a binding with
 * no other fields. inflate builds it unattached, adds it to a parent on request, and delegates to
 * bind.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class RaisedNavigationButtonBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private RaisedNavigationButtonBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static RaisedNavigationButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RaisedNavigationButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the returned view is the Button, not the parent.
    View root = inflater.inflate(R.layout.raised_navigation_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RaisedNavigationButtonBinding bind(@NonNull View rootView) {
    // bind checks for null and then casts; no ids are searched because the root is the only view
    // held.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new RaisedNavigationButtonBinding((Button) rootView);
  }
}
