/*
 * Wraps the fullsize_spinner_item layout, whose root view is itself a TextView, so the root and
 * text1 are the same object. Both inflate overloads create the view and pass it to bind, which
 * only casts it and builds the holder.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class FullsizeSpinnerItemBinding implements ViewBinding {
  private final TextView rootView;

  public final TextView text1;

  private FullsizeSpinnerItemBinding(TextView rootView, TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FullsizeSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullsizeSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout params without adding
    // the view; attaching happens below and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fullsize_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullsizeSpinnerItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast rather than searched for, so bind throws ClassCastException for any view
    // that is not a TextView.
    TextView text1 = (TextView) rootView;

    return new FullsizeSpinnerItemBinding((TextView) rootView, text1);
  }
}
