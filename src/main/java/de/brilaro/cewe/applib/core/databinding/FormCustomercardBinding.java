/*
 * Binds the customer card form layout: a material text input layout, an entry LinearLayout, an
 * explanation text view, a radio button and a radio group, all under a LinearLayout root. inflate
 * builds the tree and passes it to bind. bind finds all five views by id in order and throws a
 * NullPointerException naming the first id that finds nothing. The radio button and the radio
 * group are separate required lookups with their own ids.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;

import de.brilaro.cewe.applib.core.R;

public final class FormCustomercardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The material TextInputLayout container, not its inner edit field, which
   * TextInputLayout.getEditText returns.
   */
  @NonNull
  public final TextInputLayout customerNr;

  @NonNull
  public final LinearLayout enteringLayout;

  @NonNull
  public final TextView explanationView;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final RadioGroup radioButtons;

  /**
   * Private, so instances come only from bind, after all five lookups succeed.
   */
  private FormCustomercardBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout customerNr, @NonNull LinearLayout enteringLayout,
      @NonNull TextView explanationView, @NonNull RadioButton radioButton,
      @NonNull RadioGroup radioButtons) {
    this.rootView = rootView;
    this.customerNr = customerNr;
    this.enteringLayout = enteringLayout;
    this.explanationView = explanationView;
    this.radioButton = radioButton;
    this.radioButtons = radioButtons;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormCustomercardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is unattached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormCustomercardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false during inflation. addView below attaches when asked, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.form_customercard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormCustomercardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.customerNr;
      TextInputLayout customerNr = (TextInputLayout) rootView.findViewById(id);
      if (customerNr == null) {
        break missingId;
      }

      id = R.id.entering_layout;
      LinearLayout enteringLayout = (LinearLayout) rootView.findViewById(id);
      if (enteringLayout == null) {
        break missingId;
      }

      id = R.id.explanation_view;
      TextView explanationView = (TextView) rootView.findViewById(id);
      if (explanationView == null) {
        break missingId;
      }

      // Bound separately from the radio group below, and both must exist for bind to succeed.
      id = R.id.radioButton;
      RadioButton radioButton = (RadioButton) rootView.findViewById(id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.radio_buttons;
      RadioGroup radioButtons = (RadioGroup) rootView.findViewById(id);
      if (radioButtons == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other type throws ClassCastException.
      return new FormCustomercardBinding((LinearLayout) rootView, customerNr, enteringLayout,
          explanationView, radioButton, radioButtons);
    }
    // Reached only by a break, with id set to the first required lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
