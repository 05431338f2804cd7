/*
 * Gives typed access to the frame, info button, option text and separator of the
 * project_details_option layout, which has a LinearLayout root. inflate inflates that layout and
 * passes the root on to bind. bind searches the root and its descendants for each id in turn and
 * builds the holder only when all four exist. Otherwise it throws a NullPointerException naming
 * the first missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ProjectDetailsOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout buttonFrame;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final TextView optionText;

  /**
   * Plain View, so the separator can be any view type in the layout.
   */
  @NonNull
  public final View separator;

  private ProjectDetailsOptionBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout buttonFrame, @NonNull ImageView infoButton,
      @NonNull TextView optionText, @NonNull View separator) {
    this.rootView = rootView;
    this.buttonFrame = buttonFrame;
    this.infoButton = infoButton;
    this.optionText = optionText;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectDetailsOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectDetailsOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.project_details_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectDetailsOptionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which id is reported when several are missing: button_frame is
      // checked first and separator last.
      id = R.id.button_frame;
      RelativeLayout buttonFrame = rootView.findViewById(id);
      if (buttonFrame == null) {
        break missingId;
      }

      id = R.id.info_button;
      ImageView infoButton = rootView.findViewById(id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.option_text;
      TextView optionText = rootView.findViewById(id);
      if (optionText == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // The root cast happens only after all lookups succeed, so a wrong root type gives a
      // ClassCastException rather than the missing-view message.
      return new ProjectDetailsOptionBinding((LinearLayout) rootView, buttonFrame, infoButton,
          optionText, separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
