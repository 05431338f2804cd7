/*
 * Binds the app_settings_home_address layout. Its root LinearLayout is itself exposed as
 * appSettingsRow, together with two buttons and two text views found beneath it. inflate creates
 * the views and hands them to bind, which checks btn_choose, btn_delete, home_address and
 * settings_info in that order and throws a NullPointerException naming the first one missing.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class AppSettingsHomeAddressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind takes it from the root cast, not from an id lookup.
   */
  @NonNull
  public final LinearLayout appSettingsRow;

  @NonNull
  public final Button btnChoose;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final TextView homeAddress;

  @NonNull
  public final TextView settingsInfo;

  private AppSettingsHomeAddressBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout appSettingsRow, @NonNull Button btnChoose, @NonNull Button btnDelete,
      @NonNull TextView homeAddress, @NonNull TextView settingsInfo) {
    this.rootView = rootView;
    this.appSettingsRow = appSettingsRow;
    this.btnChoose = btnChoose;
    this.btnDelete = btnDelete;
    this.homeAddress = homeAddress;
    this.settingsInfo = settingsInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppSettingsHomeAddressBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppSettingsHomeAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.app_settings_home_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppSettingsHomeAddressBinding bind(@NonNull View rootView) {
    // Cast before the lookups, so a root that is not a LinearLayout fails with ClassCastException
    // even when every child id is present.
    LinearLayout appSettingsRow = (LinearLayout) rootView;

    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_choose;
      Button btnChoose = rootView.findViewById(id);
      if (btnChoose == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      Button btnDelete = rootView.findViewById(id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.home_address;
      TextView homeAddress = rootView.findViewById(id);
      if (homeAddress == null) {
        break missingId;
      }

      id = R.id.settings_info;
      TextView settingsInfo = rootView.findViewById(id);
      if (settingsInfo == null) {
        break missingId;
      }

      // rootView is cast a second time here; both arguments point at the same view.
      return new AppSettingsHomeAddressBinding((LinearLayout) rootView, appSettingsRow, btnChoose,
          btnDelete, homeAddress, settingsInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
