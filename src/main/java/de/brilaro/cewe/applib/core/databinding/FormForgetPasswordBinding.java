/*
 * Binds the forgot-password form layout: a text input with hint and a text view, under a
 * LinearLayout root that is also exposed as the email group. inflate builds the tree and passes it
 * to bind. bind finds the two child views by id and throws a NullPointerException naming the first
 * one missing.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

public final class FormForgetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputWithHint edEmail;

  /**
   * Same object as rootView; bind takes the root instead of looking up an id.
   */
  @NonNull
  public final LinearLayout groupEmail;

  @NonNull
  public final TextView textView;

  /**
   * Private, so only bind creates instances.
   */
  private FormForgetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputWithHint edEmail, @NonNull LinearLayout groupEmail,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.edEmail = edEmail;
    this.groupEmail = groupEmail;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormForgetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormForgetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here; addView below adds the root and then needs parent to be non-null.
    View root = inflater.inflate(R.layout.form_forget_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormForgetPasswordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ed_email;
      TextInputWithHint edEmail = (TextInputWithHint) rootView.findViewById(id);
      if (edEmail == null) {
        break missingId;
      }

      // Cast with no id lookup or null check. A root that is not a LinearLayout throws
      // ClassCastException here, before textView is looked up.
      LinearLayout groupEmail = (LinearLayout) rootView;

      id = R.id.textView;
      TextView textView = (TextView) rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      return new FormForgetPasswordBinding((LinearLayout) rootView, edEmail, groupEmail, textView);
    }
    // id holds either ed_email or textView, the only ids that are checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
