/*
 * Binds the background_filter_view layout, whose root is a RadioGroup holding two RadioButtons.
 * bind looks both buttons up by id, in the order declared, and builds the binding only when both
 * are found. A missing one raises a NullPointerException with its resource name, and a root that
 * is not a RadioGroup raises ClassCastException at the cast.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class BackgroundFilterViewBinding implements ViewBinding {
  @NonNull
  private final RadioGroup rootView;

  @NonNull
  public final RadioButton backgroundFilterShowAllBackgrounds;

  @NonNull
  public final RadioButton backgroundFilterShowStyleBackgrounds;

  private BackgroundFilterViewBinding(@NonNull RadioGroup rootView,
      @NonNull RadioButton backgroundFilterShowAllBackgrounds,
      @NonNull RadioButton backgroundFilterShowStyleBackgrounds) {
    this.rootView = rootView;
    this.backgroundFilterShowAllBackgrounds = backgroundFilterShowAllBackgrounds;
    this.backgroundFilterShowStyleBackgrounds = backgroundFilterShowStyleBackgrounds;
  }

  @Override
  @NonNull
  public RadioGroup getRoot() {
    // Callers get the RadioGroup itself, so they can listen for checked changes on the group
    // instead of on each button.
    return rootView;
  }

  @NonNull
  public static BackgroundFilterViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackgroundFilterViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; addView below does when attachToParent is true, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.background_filter_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackgroundFilterViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.background_filter_show_all_backgrounds;
      RadioButton backgroundFilterShowAllBackgrounds = rootView.findViewById(id);
      if (backgroundFilterShowAllBackgrounds == null) {
        break missingId;
      }

      id = R.id.background_filter_show_style_backgrounds;
      RadioButton backgroundFilterShowStyleBackgrounds = rootView.findViewById(id);
      if (backgroundFilterShowStyleBackgrounds == null) {
        break missingId;
      }

      // Both buttons were found somewhere under this RadioGroup, but bind does not check that they
      // are its direct children.
      return new BackgroundFilterViewBinding((RadioGroup) rootView,
          backgroundFilterShowAllBackgrounds, backgroundFilterShowStyleBackgrounds);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
