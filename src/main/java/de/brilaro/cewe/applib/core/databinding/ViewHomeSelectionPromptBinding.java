/*
 * Binds R.layout.view_home_selection_prompt, whose root is a MaskedFrameLayout, to typed fields.
 * The inflate overloads create the tree and route the root through bind. bind resolves
 * prompt_home_address, an AppCompatTextView, and then prompt_home_address_frame, a LinearLayout.
 * The first id it cannot find stops it with a NullPointerException naming that id, so a returned
 * binding always holds both views.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;

public final class ViewHomeSelectionPromptBinding implements ViewBinding {
  @NonNull
  private final MaskedFrameLayout rootView;

  @NonNull
  public final AppCompatTextView promptHomeAddress;

  @NonNull
  public final LinearLayout promptHomeAddressFrame;

  private ViewHomeSelectionPromptBinding(@NonNull MaskedFrameLayout rootView,
      @NonNull AppCompatTextView promptHomeAddress,
      @NonNull LinearLayout promptHomeAddressFrame) {
    this.rootView = rootView;
    this.promptHomeAddress = promptHomeAddress;
    this.promptHomeAddressFrame = promptHomeAddressFrame;
  }

  @Override
  @NonNull
  public MaskedFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomeSelectionPromptBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree that is not added to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomeSelectionPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching supplies its layout params. attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.view_home_selection_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomeSelectionPromptBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    missingId: {
      // The text view is looked up before its frame, so when both are absent the message names
      // prompt_home_address.
      id = R.id.prompt_home_address;
      // The assignment casts to AppCompatTextView, so a plain TextView under this id throws
      // ClassCastException.
      AppCompatTextView promptHomeAddress = rootView.findViewById(id);
      if (promptHomeAddress == null) {
        break missingId;
      }

      id = R.id.prompt_home_address_frame;
      LinearLayout promptHomeAddressFrame = rootView.findViewById(id);
      if (promptHomeAddressFrame == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a MaskedFrameLayout.
      return new ViewHomeSelectionPromptBinding((MaskedFrameLayout) rootView, promptHomeAddress,
          promptHomeAddressFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of the id held when the lookup failed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
