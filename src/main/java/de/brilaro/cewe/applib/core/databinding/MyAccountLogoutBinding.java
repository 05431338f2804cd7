/*
 * Binds the logout layout, a linear root whose single required child is a button with a loading
 * indicator, so callers get a typed reference instead of repeated lookups. inflate builds the tree
 * and passes it to bind, and bind can also wrap a tree inflated elsewhere.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;

@SuppressWarnings("all")
public final class MyAccountLogoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonWithLoadingIndicator buttonLogout;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private MyAccountLogoutBinding(@NonNull LinearLayout rootView,
      @NonNull ButtonWithLoadingIndicator buttonLogout) {
    this.rootView = rootView;
    this.buttonLogout = buttonLogout;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static MyAccountLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyAccountLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the view is added below, and when
    // attachToParent is true the parent must be non-null.
    View root = inflater.inflate(R.layout.my_account_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyAccountLogoutBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      id = R.id.button_logout;
      ButtonWithLoadingIndicator buttonLogout = (ButtonWithLoadingIndicator) rootView.findViewById(id);
      if (buttonLogout == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new MyAccountLogoutBinding((LinearLayout) rootView, buttonLogout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only one lookup is checked, so reaching this line always means button_logout was not found
    // under rootView.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
