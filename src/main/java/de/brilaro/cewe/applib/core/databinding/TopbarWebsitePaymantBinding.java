/*
 * Binds R.layout.topbar_website_paymant, whose root element is itself the UIToolBar. No child
 * lookup takes place. bind casts the root and stores the same object as both rootView and toolbar,
 * so getRoot() and the toolbar field are one instance.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

public final class TopbarWebsitePaymantBinding implements ViewBinding {
  @NonNull
  private final UIToolBar rootView;

  @NonNull
  public final UIToolBar toolbar;

  private TopbarWebsitePaymantBinding(@NonNull UIToolBar rootView, @NonNull UIToolBar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public UIToolBar getRoot() {
    return rootView;
  }

  @NonNull
  public static TopbarWebsitePaymantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopbarWebsitePaymantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.topbar_website_paymant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopbarWebsitePaymantBinding bind(@NonNull View rootView) {
    // Nothing is searched, so the only checks are this null test and the cast. A root of another
    // type throws ClassCastException instead of a missing-view error.
    Objects.requireNonNull(rootView, "rootView");
    // The same cast object is passed for both constructor arguments.
    UIToolBar toolbar = (UIToolBar) rootView;
    return new TopbarWebsitePaymantBinding((UIToolBar) rootView, toolbar);
  }
}
