/*
 * Binds the password_strength_view layout: a RelativeLayout root with a progress bar, a hint icon,
 * a LinearLayout and three text views for the weak, medium and strong levels. inflate creates the
 * tree and hands it to bind. bind resolves all six children by id and returns them with the root
 * in a holder with final fields. A single absent child makes bind throw, so every field of a
 * returned binding is set.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

/**
 * Provides direct access to all the views from a view.
 */
public final class PasswordStrengthViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found through R.id.passswordStrengthBar, whose spelling must stay in step with this field
   * name. It is the first view bind checks.
   */
  @NonNull
  public final ProgressBar passswordStrengthBar;

  @NonNull
  public final ImageView passwordStrengthHintIcon;

  @NonNull
  public final LinearLayout passwordStrengthLayout;

  @NonNull
  public final TextView passwordStrengthMedium;

  @NonNull
  public final TextView passwordStrengthStrong;

  @NonNull
  public final TextView passwordStrengthWeak;

  /**
   * Takes the six children in the same order bind looks them up. Only bind calls it.
   */
  private PasswordStrengthViewBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar passswordStrengthBar, @NonNull ImageView passwordStrengthHintIcon,
      @NonNull LinearLayout passwordStrengthLayout, @NonNull TextView passwordStrengthMedium,
      @NonNull TextView passwordStrengthStrong, @NonNull TextView passwordStrengthWeak) {
    this.rootView = rootView;
    this.passswordStrengthBar = passswordStrengthBar;
    this.passwordStrengthHintIcon = passwordStrengthHintIcon;
    this.passwordStrengthLayout = passwordStrengthLayout;
    this.passwordStrengthMedium = passwordStrengthMedium;
    this.passwordStrengthStrong = passwordStrengthStrong;
    this.passwordStrengthWeak = passwordStrengthWeak;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasswordStrengthViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Has no parent, so the root is neither given parent-derived layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasswordStrengthViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false, so bind gets this layout's RelativeLayout root even when
    // a parent is supplied.
    View root = inflater.inflate(R.layout.password_strength_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordStrengthViewBinding bind(@NonNull View rootView) {
    int id;
    // Example: if passwordStrengthMedium is absent, the first three lookups succeed and id is left
    // as R.id.passwordStrengthMedium when the break fires. The message then names that resource,
    // and the Strong and Weak lookups never run.
    missingId: {
      id = R.id.passswordStrengthBar;
      ProgressBar passswordStrengthBar = rootView.findViewById(id);
      if (passswordStrengthBar == null) {
        break missingId;
      }

      id = R.id.passwordStrengthHintIcon;
      ImageView passwordStrengthHintIcon = rootView.findViewById(id);
      if (passwordStrengthHintIcon == null) {
        break missingId;
      }

      id = R.id.passwordStrengthLayout;
      LinearLayout passwordStrengthLayout = rootView.findViewById(id);
      if (passwordStrengthLayout == null) {
        break missingId;
      }

      id = R.id.passwordStrengthMedium;
      TextView passwordStrengthMedium = rootView.findViewById(id);
      if (passwordStrengthMedium == null) {
        break missingId;
      }

      id = R.id.passwordStrengthStrong;
      TextView passwordStrengthStrong = rootView.findViewById(id);
      if (passwordStrengthStrong == null) {
        break missingId;
      }

      id = R.id.passwordStrengthWeak;
      TextView passwordStrengthWeak = rootView.findViewById(id);
      if (passwordStrengthWeak == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only after all six lookups pass. A root of another type
      // throws ClassCastException at this point.
      return new PasswordStrengthViewBinding((RelativeLayout) rootView, passswordStrengthBar,
          passwordStrengthHintIcon, passwordStrengthLayout, passwordStrengthMedium,
          passwordStrengthStrong, passwordStrengthWeak);
    }
    // getResourceName turns the saved id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
