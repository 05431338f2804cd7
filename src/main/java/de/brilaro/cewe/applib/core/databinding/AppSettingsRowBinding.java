/*
 * Exposes the views of the app_settings_row layout: the root LinearLayout (also published as
 * appSettingsRow), two custom push checkboxes, a SwitchCompat and an info text. bind requires
 * every one of them to be present, so each field is non-null after a successful bind. A missing id
 * is reported by a NullPointerException naming the first absent one in the order news_checkbox,
 * order_status_checkbox, setting_switch, settings_info.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.appsettings.ViewPushCheckboxCommercial;
import de.brilaro.cewe.applib.core.ui.task.appsettings.ViewPushCheckboxOrderStatus;

public final class AppSettingsRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Alias of rootView taken from the cast in bind; there is no separate lookup for it.
   */
  @NonNull
  public final LinearLayout appSettingsRow;

  @NonNull
  public final ViewPushCheckboxCommercial newsCheckbox;

  @NonNull
  public final ViewPushCheckboxOrderStatus orderStatusCheckbox;

  @NonNull
  public final SwitchCompat settingSwitch;

  @NonNull
  public final TextView settingsInfo;

  private AppSettingsRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout appSettingsRow, @NonNull ViewPushCheckboxCommercial newsCheckbox,
      @NonNull ViewPushCheckboxOrderStatus orderStatusCheckbox,
      @NonNull SwitchCompat settingSwitch, @NonNull TextView settingsInfo) {
    this.rootView = rootView;
    this.appSettingsRow = appSettingsRow;
    this.newsCheckbox = newsCheckbox;
    this.orderStatusCheckbox = orderStatusCheckbox;
    this.settingSwitch = settingSwitch;
    this.settingsInfo = settingsInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppSettingsRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppSettingsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and addView below does it instead, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.app_settings_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppSettingsRowBinding bind(@NonNull View rootView) {
    // Done before any lookup, so a root that is not a LinearLayout fails with ClassCastException
    // first.
    LinearLayout appSettingsRow = (LinearLayout) rootView;

    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.news_checkbox;
      ViewPushCheckboxCommercial newsCheckbox = rootView.findViewById(id);
      if (newsCheckbox == null) {
        break missingId;
      }

      id = R.id.order_status_checkbox;
      ViewPushCheckboxOrderStatus orderStatusCheckbox = rootView.findViewById(id);
      if (orderStatusCheckbox == null) {
        break missingId;
      }

      id = R.id.setting_switch;
      SwitchCompat settingSwitch = rootView.findViewById(id);
      if (settingSwitch == null) {
        break missingId;
      }

      // settings_info is the same id name that AppSettingsHomeAddressBinding looks up, but each
      // binding resolves it only within its own root.
      id = R.id.settings_info;
      TextView settingsInfo = rootView.findViewById(id);
      if (settingsInfo == null) {
        break missingId;
      }

      return new AppSettingsRowBinding((LinearLayout) rootView, appSettingsRow, newsCheckbox,
          orderStatusCheckbox, settingSwitch, settingsInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
