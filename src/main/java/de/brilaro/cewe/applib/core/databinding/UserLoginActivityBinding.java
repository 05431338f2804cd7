/*
 * Binds R.layout.user_login_activity, a LinearLayout that holds a ViewLoginRegister and a Toolbar.
 * inflate builds the tree, optionally attaches it, and calls bind. bind resolves login_view, then
 * toolbar, and throws a NullPointerException naming the first id it cannot find. The Toolbar field
 * uses the appcompat type, so a view of another class under that id fails its assignment with
 * ClassCastException.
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
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.views.ViewLoginRegister;

public final class UserLoginActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewLoginRegister loginView;

  @NonNull
  public final Toolbar toolbar;

  private UserLoginActivityBinding(@NonNull LinearLayout rootView,
      @NonNull ViewLoginRegister loginView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.loginView = loginView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserLoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserLoginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching supplies its layout params. attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.user_login_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserLoginActivityBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    missingId: {
      // login_view is checked first, so with both views absent the message names login_view.
      id = R.id.login_view;
      ViewLoginRegister loginView = rootView.findViewById(id);
      if (loginView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a LinearLayout.
      return new UserLoginActivityBinding((LinearLayout) rootView, loginView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
