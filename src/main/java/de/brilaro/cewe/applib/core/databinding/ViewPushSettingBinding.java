/*
 * Binds the view_push_setting layout, whose LinearLayoutCompat root holds a LoadingFrame and two
 * AppCompatTextView labels. inflate creates the tree unattached, optionally adds it to a parent,
 * and calls bind. bind looks up the three children in the order loading frame, deactivated note,
 * name, and throws an exception naming the first ID it cannot find.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;

public final class ViewPushSettingBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Typed as LoadingFrame, so the view with ID settings_checkbox_loading must be of that class for
   * bind to succeed.
   */
  @NonNull
  public final LoadingFrame settingsCheckboxLoading;

  /**
   * Uses the same ID, settings_deactivated_note, as the order-success push binding, but here the
   * view must be an AppCompatTextView.
   */
  @NonNull
  public final AppCompatTextView settingsDeactivatedNote;

  @NonNull
  public final AppCompatTextView settingsName;

  private ViewPushSettingBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LoadingFrame settingsCheckboxLoading,
      @NonNull AppCompatTextView settingsDeactivatedNote, @NonNull AppCompatTextView settingsName) {
    this.rootView = rootView;
    this.settingsCheckboxLoading = settingsCheckboxLoading;
    this.settingsDeactivatedNote = settingsDeactivatedNote;
    this.settingsName = settingsName;
  }

  @NonNull
  public View getRoot() {
    return getTypedRoot();
  }

  @NonNull
  public LinearLayoutCompat getTypedRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPushSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPushSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_push_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPushSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.settings_checkbox_loading;
      LoadingFrame settingsCheckboxLoading = rootView.findViewById(id);
      if (settingsCheckboxLoading == null) {
        break missingId;
      }

      id = R.id.settings_deactivated_note;
      AppCompatTextView settingsDeactivatedNote = rootView.findViewById(id);
      if (settingsDeactivatedNote == null) {
        break missingId;
      }

      id = R.id.settings_name;
      AppCompatTextView settingsName = rootView.findViewById(id);
      if (settingsName == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayoutCompat; another root type throws ClassCastException
      // after the child lookups succeed.
      return new ViewPushSettingBinding((LinearLayoutCompat) rootView, settingsCheckboxLoading,
          settingsDeactivatedNote, settingsName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
