/*
 * Wraps the progress_wheel layout, whose root is itself a ProgressWheel, so no child lookups are
 * needed. inflate produces the root and bind casts it, storing the same object both as the root
 * and as progressBarTwo.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.ProgressWheel;

public final class ProgressWheelBinding implements ViewBinding {
  @NonNull
  private final ProgressWheel rootView;

  @NonNull
  public final ProgressWheel progressBarTwo;

  private ProgressWheelBinding(@NonNull ProgressWheel rootView,
      @NonNull ProgressWheel progressBarTwo) {
    this.rootView = rootView;
    this.progressBarTwo = progressBarTwo;
  }

  @Override
  @NonNull
  public ProgressWheel getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressWheelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressWheelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.progress_wheel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressWheelBinding bind(@NonNull View rootView) {
    // The parameter annotation does not stop a null at run time, so this check does it explicitly;
    // the message names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No findViewById here because the root view is the wheel; a root of any other type fails this
    // cast with a ClassCastException.
    ProgressWheel progressBarTwo = (ProgressWheel) rootView;

    return new ProgressWheelBinding((ProgressWheel) rootView, progressBarTwo);
  }
}
