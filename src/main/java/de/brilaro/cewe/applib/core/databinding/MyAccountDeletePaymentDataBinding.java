/*
 * Wraps the payment-data deletion layout in one object that holds typed references to its
 * children. The root is a percent frame layout, and the children are a nested raised-button
 * binding, a progress bar and an HTML text view. Callers either inflate the layout, which hands
 * the new tree to bind, or call bind on a tree they already hold. Both routes end in bind, which
 * looks up each child once and throws as soon as one is absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

@SuppressWarnings("all")
public final class MyAccountDeletePaymentDataBinding {
  @NonNull
  private final PercentFrameLayout rootView;

  @NonNull
  public final RaisedButtonBinding button;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final HtmlTextView text;

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  private MyAccountDeletePaymentDataBinding(@NonNull PercentFrameLayout rootView,
      @NonNull RaisedButtonBinding button, @NonNull ProgressBar progress,
      @NonNull HtmlTextView text) {
    this.rootView = rootView;
    this.button = button;
    this.progress = progress;
    this.text = text;
  }

  @NonNull
  public PercentFrameLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static MyAccountDeletePaymentDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyAccountDeletePaymentDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent with attachToRoot false lets it build layout params from the
    // parent without adding the view; attachToParent true with a null parent fails at addView
    // below.
    View root = inflater.inflate(R.layout.my_account_delete_payment_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyAccountDeletePaymentDataBinding bind(@NonNull View rootView) {
    // Resolve each required view; the first missing one is reported below.
    int id;
    missingId: {
      View button;
      id = R.id.button;
      button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }
      // The nested binding is built before progress and text are checked, so it is created even on
      // calls that go on to throw.
      RaisedButtonBinding binding_button = RaisedButtonBinding.bind(button);

      id = R.id.progress;
      ProgressBar progress = (ProgressBar) rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.text;
      HtmlTextView text = (HtmlTextView) rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new MyAccountDeletePaymentDataBinding((PercentFrameLayout) rootView, binding_button,
          progress, text);
    }
    // Here id holds the last id tried, which is the one whose lookup returned null; for a layout
    // without text, the message names the text id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
