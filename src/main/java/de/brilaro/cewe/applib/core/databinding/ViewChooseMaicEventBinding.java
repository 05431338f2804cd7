/*
 * Binds R.layout.view_choose_maic_event, whose root element is itself the view kept as
 * maicEventChooseAutogeneratorEventList. bind does no id lookup: it stores the root twice, so
 * getRoot() and that field return the same object, typed only as View.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

public final class ViewChooseMaicEventBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View maicEventChooseAutogeneratorEventList;

  private ViewChooseMaicEventBinding(@NonNull View rootView,
      @NonNull View maicEventChooseAutogeneratorEventList) {
    this.rootView = rootView;
    this.maicEventChooseAutogeneratorEventList = maicEventChooseAutogeneratorEventList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChooseMaicEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChooseMaicEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.view_choose_maic_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChooseMaicEventBinding bind(@NonNull View rootView) {
    // With no child to find, a null root is the only failure. Any View type is accepted because no
    // cast is made.
    Objects.requireNonNull(rootView, "rootView");
    return new ViewChooseMaicEventBinding(rootView, rootView);
  }
}
