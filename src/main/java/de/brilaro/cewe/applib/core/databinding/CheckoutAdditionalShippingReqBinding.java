/*
 * Binds the views of an extra shipping-requirement step: an info text, an input field, a next
 * button and a register text, all under a LinearLayout root. inflate creates
 * R.layout.checkout_additional_shipping_req and hands it to bind, and existing views can be passed
 * to bind directly. Every child must be present, or bind throws a NullPointerException naming the
 * first one missing.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.R;

public final class CheckoutAdditionalShippingReqBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView additionalReqInfoText;

  /**
   * An AppCompatEditText, so callers read the entered value from this field's text.
   */
  @NonNull
  public final AppCompatEditText additionalReqInput;

  @NonNull
  public final AppCompatButton additionalReqNext;

  @NonNull
  public final AppCompatTextView additionalReqRegister;

  /**
   * Reached only from bind once all four lookups have succeeded.
   */
  private CheckoutAdditionalShippingReqBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView additionalReqInfoText,
      @NonNull AppCompatEditText additionalReqInput, @NonNull AppCompatButton additionalReqNext,
      @NonNull AppCompatTextView additionalReqRegister) {
    this.rootView = rootView;
    this.additionalReqInfoText = additionalReqInfoText;
    this.additionalReqInput = additionalReqInput;
    this.additionalReqNext = additionalReqNext;
    this.additionalReqRegister = additionalReqRegister;
  }

  /**
   * Same instance as getRootLayout, returned as a plain View.
   */
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static CheckoutAdditionalShippingReqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, since addView is called on it without a
   * check.
   */
  @NonNull
  public static CheckoutAdditionalShippingReqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes the inflater return the layout root, which bind then casts to
    // LinearLayout.
    View root = inflater.inflate(R.layout.checkout_additional_shipping_req, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The four ids are checked in declaration order. If additional_req_next is missing, the info
   * text and input have already matched, id holds R.id.additional_req_next, and the register text
   * is never looked up.
   */
  @NonNull
  public static CheckoutAdditionalShippingReqBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so it names the failing view when the block is left early.
    int id;
    missingId: {
      id = R.id.additional_req_info_text;
      AppCompatTextView additionalReqInfoText = rootView.findViewById(id);
      if (additionalReqInfoText == null) {
        break missingId;
      }

      id = R.id.additional_req_input;
      AppCompatEditText additionalReqInput = rootView.findViewById(id);
      if (additionalReqInput == null) {
        break missingId;
      }

      id = R.id.additional_req_next;
      AppCompatButton additionalReqNext = rootView.findViewById(id);
      if (additionalReqNext == null) {
        break missingId;
      }

      id = R.id.additional_req_register;
      AppCompatTextView additionalReqRegister = rootView.findViewById(id);
      if (additionalReqRegister == null) {
        break missingId;
      }

      return new CheckoutAdditionalShippingReqBinding((LinearLayout) rootView, additionalReqInfoText,
          additionalReqInput, additionalReqNext, additionalReqRegister);
    }
    // Maps the failed id to its resource name so the thrown message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
