/*
 * Wraps the start_disclaimer layout, whose root view is itself the HtmlTextView, so the binding
 * holds one view under two names. inflate creates the tree and hands it to bind, which only casts
 * the root.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.cewefotowelt.R;

public final class StartDisclaimerBinding implements ViewBinding {
  @NonNull
  private final HtmlTextView rootView;

  /**
   * Same object as rootView, because bind passes the root for both.
   */
  @NonNull
  public final HtmlTextView disclaimer;

  private StartDisclaimerBinding(@NonNull HtmlTextView rootView,
      @NonNull HtmlTextView disclaimer) {
    this.rootView = rootView;
    this.disclaimer = disclaimer;
  }

  @Override
  @NonNull
  public HtmlTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static StartDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.start_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartDisclaimerBinding bind(@NonNull View rootView) {
    // No child lookup happens here, so this explicit check is what rejects a null root before the
    // casts.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    HtmlTextView disclaimer = (HtmlTextView) rootView;

    return new StartDisclaimerBinding((HtmlTextView) rootView, disclaimer);
  }
}
