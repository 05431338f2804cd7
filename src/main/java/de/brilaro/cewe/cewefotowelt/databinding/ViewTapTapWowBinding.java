/*
 * Wraps the view_tap_tap_wow layout, whose root is a LinearLayout, and exposes one required child
 * LinearLayout under the ID image_frame. Both inflate overloads inflate the layout and pass it to
 * bind. bind looks up that child and builds the binding, or throws a NullPointerException naming
 * the ID if the child is absent.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.cewefotowelt.R;

public final class ViewTapTapWowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout imageFrame;

  private ViewTapTapWowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout imageFrame) {
    this.rootView = rootView;
    this.imageFrame = imageFrame;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTapTapWowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTapTapWowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; when attachToParent is true the root is added by
    // hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_tap_tap_wow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTapTapWowBinding bind(@NonNull View rootView) {
    int id;
    // id is set before the lookup so that a break out of this block carries it to the error
    // message.
    missingId: {
      id = R.id.image_frame;
      // A view under this ID that is not a LinearLayout fails with ClassCastException on
      // assignment.
      LinearLayout imageFrame = rootView.findViewById(id);
      if (imageFrame == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast to succeed.
      return new ViewTapTapWowBinding((LinearLayout) rootView, imageFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
