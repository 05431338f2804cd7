/*
 * Holds the ToggleButton that forms the root of the raised_toggle layout. inflate creates it
 * without a parent attachment and adds it on request; bind checks the view for null and casts it.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class RaisedToggleBinding implements ViewBinding {
  @NonNull
  private final ToggleButton rootView;

  private RaisedToggleBinding(@NonNull ToggleButton rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public ToggleButton getRoot() {
    return rootView;
  }

  @NonNull
  public static RaisedToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RaisedToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.raised_toggle, parent, false);
    // With true the parent must be non-null, and the toggle is added before bind wraps it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RaisedToggleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a ToggleButton fails here with a ClassCastException.
    return new RaisedToggleBinding((ToggleButton) rootView);
  }
}
