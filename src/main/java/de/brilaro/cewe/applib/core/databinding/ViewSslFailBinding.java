/*
 * Binds the view_ssl_fail layout, whose only view is a TextView root. bind does no child lookup:
 * it checks the root for null and casts it, so the root and viewSslFailText refer to the same
 * TextView.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public final class ViewSslFailBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView viewSslFailText;

  private ViewSslFailBinding(@NonNull TextView rootView, @NonNull TextView viewSslFailText) {
    this.rootView = rootView;
    this.viewSslFailText = viewSslFailText;
  }

  @NonNull
  public View getRoot() {
    return getTypedRoot();
  }

  @NonNull
  public TextView getTypedRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSslFailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSslFailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_ssl_fail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSslFailBinding bind(@NonNull View rootView) {
    // Casting null would succeed without error, so this check is what keeps a null root from
    // producing a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView viewSslFailText = (TextView) rootView;

    return new ViewSslFailBinding((TextView) rootView, viewSslFailText);
  }
}
