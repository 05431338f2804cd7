/*
 * Gives typed access to the six views of the project_list layout, whose root is a RelativeLayout.
 * The inflate overloads create the hierarchy detached, optionally add it to a parent, and then
 * call bind. bind looks up list_frame, local_projects, online_projects, options_frame,
 * options_ref_frame and separator in that order. It returns a binding only when all are found;
 * otherwise it throws a NullPointerException naming the first missing one.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LinedTextView;

public final class ProjectListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout listFrame;

  @NonNull
  public final LinedTextView localProjects;

  @NonNull
  public final LinedTextView onlineProjects;

  @NonNull
  public final LinearLayout optionsFrame;

  @NonNull
  public final FrameLayout optionsRefFrame;

  /**
   * Declared as plain View, so any view class at the separator id is accepted.
   */
  @NonNull
  public final View separator;

  private ProjectListBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout listFrame,
      @NonNull LinedTextView localProjects, @NonNull LinedTextView onlineProjects,
      @NonNull LinearLayout optionsFrame, @NonNull FrameLayout optionsRefFrame,
      @NonNull View separator) {
    this.rootView = rootView;
    this.listFrame = listFrame;
    this.localProjects = localProjects;
    this.onlineProjects = onlineProjects;
    this.optionsFrame = optionsFrame;
    this.optionsRefFrame = optionsRefFrame;
    this.separator = separator;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the return value the layout root; the parent, when given, only
    // shapes the layout params.
    View root = inflater.inflate(R.layout.project_list, parent, false);
    // A true flag with a null parent is not allowed, and the view is added before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectListBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    // On the failure path, for example when local_projects is absent, id is R.id.local_projects as
    // the block is left, and the message names that id.
    missingId: {
      id = R.id.list_frame;
      FrameLayout listFrame = rootView.findViewById(id);
      if (listFrame == null) {
        break missingId;
      }

      id = R.id.local_projects;
      LinedTextView localProjects = rootView.findViewById(id);
      if (localProjects == null) {
        break missingId;
      }

      id = R.id.online_projects;
      LinedTextView onlineProjects = rootView.findViewById(id);
      if (onlineProjects == null) {
        break missingId;
      }

      id = R.id.options_frame;
      LinearLayout optionsFrame = rootView.findViewById(id);
      if (optionsFrame == null) {
        break missingId;
      }

      id = R.id.options_ref_frame;
      FrameLayout optionsRefFrame = rootView.findViewById(id);
      if (optionsRefFrame == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // Built only after all six lookups return non-null views.
      return new ProjectListBinding((RelativeLayout) rootView, listFrame, localProjects,
          onlineProjects, optionsFrame, optionsRefFrame, separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
