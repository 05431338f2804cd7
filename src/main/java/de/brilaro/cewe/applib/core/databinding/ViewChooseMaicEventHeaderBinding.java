/*
 * Binds R.layout.view_choose_maic_event_header, whose root is a ViewFixedAspectRatio that holds
 * one TextView. inflate builds the tree, optionally adds it to parent, and calls bind. bind finds
 * text by id, or throws a NullPointerException naming R.id.text.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;

public final class ViewChooseMaicEventHeaderBinding implements ViewBinding {
  @NonNull
  private final ViewFixedAspectRatio rootView;

  @NonNull
  public final TextView text;

  private ViewChooseMaicEventHeaderBinding(@NonNull ViewFixedAspectRatio rootView,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public ViewFixedAspectRatio getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChooseMaicEventHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached header; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChooseMaicEventHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching supplies its layout params. attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_choose_maic_event_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChooseMaicEventHeaderBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    missingId: {
      // The search also checks the root itself, but the root must be a ViewFixedAspectRatio for
      // the cast below, so the match has to be a TextView child.
      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a ViewFixedAspectRatio.
      return new ViewChooseMaicEventHeaderBinding((ViewFixedAspectRatio) rootView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
