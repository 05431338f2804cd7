/*
 * Binds six views of the project_details_options layout under a LinearLayout root: the options and
 * texts containers, the third-line container, the first two text lines and a separator. inflate
 * inflates that layout and passes the root to bind. bind resolves the six ids in a fixed order and
 * stops at the first one missing, reporting its resource name in a NullPointerException. Otherwise
 * it casts the root and builds the holder, whose fields never change afterwards.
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

public final class ProjectDetailsOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout optionsLayout;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView textLine1;

  @NonNull
  public final TextView textLine2;

  /**
   * A LinearLayout, not a TextView, so the third line is reached as a container while the first
   * two lines are single text views.
   */
  @NonNull
  public final LinearLayout textLine3Layout;

  @NonNull
  public final LinearLayout texts;

  private ProjectDetailsOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout optionsLayout, @NonNull View separator, @NonNull TextView textLine1,
      @NonNull TextView textLine2, @NonNull LinearLayout textLine3Layout,
      @NonNull LinearLayout texts) {
    this.rootView = rootView;
    this.optionsLayout = optionsLayout;
    this.separator = separator;
    this.textLine1 = textLine1;
    this.textLine2 = textLine2;
    this.textLine3Layout = textLine3Layout;
    this.texts = texts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectDetailsOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectDetailsOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.project_details_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectDetailsOptionsBinding bind(@NonNull View rootView) {
    // Set before every lookup, so after a break it still holds the id that was not found.
    int id;
    missingId: {
      id = R.id.options_layout;
      LinearLayout optionsLayout = rootView.findViewById(id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.text_line1;
      TextView textLine1 = rootView.findViewById(id);
      if (textLine1 == null) {
        break missingId;
      }

      id = R.id.text_line2;
      TextView textLine2 = rootView.findViewById(id);
      if (textLine2 == null) {
        break missingId;
      }

      id = R.id.text_line3_layout;
      LinearLayout textLine3Layout = rootView.findViewById(id);
      if (textLine3Layout == null) {
        break missingId;
      }

      id = R.id.texts;
      LinearLayout texts = rootView.findViewById(id);
      if (texts == null) {
        break missingId;
      }

      // The root is cast last, after all six ids resolve; a root of another type fails with a
      // ClassCastException.
      return new ProjectDetailsOptionsBinding((LinearLayout) rootView, optionsLayout, separator,
          textLine1, textLine2, textLine3Layout, texts);
    }
    // Example: with texts missing, the first five lookups pass and the exception message names the
    // texts id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
