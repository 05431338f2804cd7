/*
 * Binds the view_order_success_push_setting layout: a LinearLayout root with a description text, a
 * Material switch and a note text. Callers get an instance through inflate, which calls bind, or
 * through bind on an existing tree. bind requires all three child IDs and names the first missing
 * one, checking in the order description, switch, note, in the thrown exception.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.brilaro.cewe.applib.core.R;

public final class ViewOrderSuccessPushSettingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView orderSuccessPushDescription;

  /**
   * Typed as SwitchMaterial, so the view found under push_enabled_switch must be that class or a
   * subclass; a view of another class with this ID makes bind fail with ClassCastException.
   */
  @NonNull
  public final SwitchMaterial pushEnabledSwitch;

  @NonNull
  public final TextView settingsDeactivatedNote;

  private ViewOrderSuccessPushSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView orderSuccessPushDescription, @NonNull SwitchMaterial pushEnabledSwitch,
      @NonNull TextView settingsDeactivatedNote) {
    this.rootView = rootView;
    this.orderSuccessPushDescription = orderSuccessPushDescription;
    this.pushEnabledSwitch = pushEnabledSwitch;
    this.settingsDeactivatedNote = settingsDeactivatedNote;
  }

  @NonNull
  public View getRoot() {
    return getTypedRoot();
  }

  @NonNull
  public LinearLayout getTypedRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOrderSuccessPushSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOrderSuccessPushSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned root is this layout's LinearLayout; adding it to parent
    // is done separately and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_order_success_push_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOrderSuccessPushSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.order_success_push_description;
      TextView orderSuccessPushDescription = rootView.findViewById(id);
      if (orderSuccessPushDescription == null) {
        break missingId;
      }

      id = R.id.push_enabled_switch;
      SwitchMaterial pushEnabledSwitch = rootView.findViewById(id);
      if (pushEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.settings_deactivated_note;
      TextView settingsDeactivatedNote = rootView.findViewById(id);
      if (settingsDeactivatedNote == null) {
        break missingId;
      }

      return new ViewOrderSuccessPushSettingBinding((LinearLayout) rootView,
          orderSuccessPushDescription, pushEnabledSwitch, settingsDeactivatedNote);
    }
    // id still holds the ID that failed, so the message names that exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
