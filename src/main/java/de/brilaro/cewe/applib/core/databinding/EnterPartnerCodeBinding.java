/*
 * Binds the partner code entry layout: an editable input, a message text view and an OK text view,
 * all under a ConstraintLayout root. inflate builds the tree from the layout resource and passes
 * it to bind. bind finds the three views by id in order and throws a NullPointerException naming
 * the first one absent. The fields are fixed once the binding is made.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class EnterPartnerCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatEditText partnerCodeInput;

  @NonNull
  public final AppCompatTextView partnerCodeMessage;

  @NonNull
  public final AppCompatTextView partnerCodeOk;

  /**
   * Private, so it is reached only from bind once all three views are found.
   */
  private EnterPartnerCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatEditText partnerCodeInput,
      @NonNull AppCompatTextView partnerCodeMessage,
      @NonNull AppCompatTextView partnerCodeOk) {
    this.rootView = rootView;
    this.partnerCodeInput = partnerCodeInput;
    this.partnerCodeMessage = partnerCodeMessage;
    this.partnerCodeOk = partnerCodeOk;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnterPartnerCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnterPartnerCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; addView below does the attaching. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.enter_partner_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnterPartnerCodeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If the input and the message are both missing, only the input id is reported, because the
      // checks stop at the first null.
      id = R.id.partner_code_input;
      AppCompatEditText partnerCodeInput = (AppCompatEditText) rootView.findViewById(id);
      if (partnerCodeInput == null) {
        break missingId;
      }

      id = R.id.partner_code_message;
      AppCompatTextView partnerCodeMessage = (AppCompatTextView) rootView.findViewById(id);
      if (partnerCodeMessage == null) {
        break missingId;
      }

      id = R.id.partner_code_ok;
      AppCompatTextView partnerCodeOk = (AppCompatTextView) rootView.findViewById(id);
      if (partnerCodeOk == null) {
        break missingId;
      }

      // The cast needs a ConstraintLayout root; any other type throws ClassCastException.
      return new EnterPartnerCodeBinding((ConstraintLayout) rootView, partnerCodeInput,
          partnerCodeMessage, partnerCodeOk);
    }
    // Reached only by a break, so id is one of the three required ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
