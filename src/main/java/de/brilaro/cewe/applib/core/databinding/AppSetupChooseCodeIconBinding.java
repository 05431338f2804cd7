/*
 * Binds the app_setup_choose_code_icon layout, a LinearLayout root holding one image view,
 * action_enter_code. bind fails with a NullPointerException naming that id if it is missing, and
 * with ClassCastException if the root is not a LinearLayout.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class AppSetupChooseCodeIconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always non-null once a binding exists, since bind throws instead of constructing with a
   * missing view.
   */
  @NonNull
  public final AppCompatImageView actionEnterCode;

  private AppSetupChooseCodeIconBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView actionEnterCode) {
    this.rootView = rootView;
    this.actionEnterCode = actionEnterCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppSetupChooseCodeIconBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to derive layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppSetupChooseCodeIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is applied by addView below rather than by the inflater, so parent must not be
    // null when attachToParent is true.
    View root = inflater.inflate(R.layout.app_setup_choose_code_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppSetupChooseCodeIconBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.action_enter_code;
      AppCompatImageView actionEnterCode = rootView.findViewById(id);
      if (actionEnterCode == null) {
        break missingId;
      }

      return new AppSetupChooseCodeIconBinding((LinearLayout) rootView, actionEnterCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
