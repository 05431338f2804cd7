/*
 * Gives typed access to the views of the view_maic_event layout, whose root is a MaskedFrameLayout
 * holding an aspect-ratio frame, two UniImage views, a debug button, an info frame and two text
 * lines. Instances come from inflate, which calls bind, or from bind on an existing tree. bind
 * finds all seven children by ID and throws, naming the first missing ID, if any lookup returns
 * null.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.uni_image.UniImage;

public final class ViewMaicEventBinding {
  @NonNull
  private final MaskedFrameLayout rootView;

  @NonNull
  public final ViewFixedAspectRatio aspectFrame;

  @NonNull
  public final ImageView debugInfoButton;

  @NonNull
  public final UniImage image;

  @NonNull
  public final UniImage image2;

  @NonNull
  public final LinearLayout infoFrame;

  @NonNull
  public final TextView numMediaLine;

  @NonNull
  public final TextView title;

  private ViewMaicEventBinding(@NonNull MaskedFrameLayout rootView,
      @NonNull ViewFixedAspectRatio aspectFrame, @NonNull ImageView debugInfoButton,
      @NonNull UniImage image, @NonNull UniImage image2, @NonNull LinearLayout infoFrame,
      @NonNull TextView numMediaLine, @NonNull TextView title) {
    this.rootView = rootView;
    this.aspectFrame = aspectFrame;
    this.debugInfoButton = debugInfoButton;
    this.image = image;
    this.image2 = image2;
    this.infoFrame = infoFrame;
    this.numMediaLine = numMediaLine;
    this.title = title;
  }

  @NonNull
  public View getRoot() {
    return getTypedRoot();
  }

  @NonNull
  public MaskedFrameLayout getTypedRoot() {
    // Returns the root with its concrete MaskedFrameLayout type; getRoot returns the same object
    // as a plain View.
    return rootView;
  }

  @NonNull
  public static ViewMaicEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMaicEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the binding's root is the layout's own MaskedFrameLayout;
    // when attachToParent is true, the addView below requires a non-null parent.
    View root = inflater.inflate(R.layout.view_maic_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMaicEventBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in declaration order, so the reported ID is the first one absent. For example,
    // with only image2 missing, aspect_frame, debugInfoButton and image pass, and the message
    // names R.id.image2.
    missingId: {
      id = R.id.aspect_frame;
      ViewFixedAspectRatio aspectFrame = rootView.findViewById(id);
      if (aspectFrame == null) {
        break missingId;
      }

      id = R.id.debugInfoButton;
      ImageView debugInfoButton = rootView.findViewById(id);
      if (debugInfoButton == null) {
        break missingId;
      }

      id = R.id.image;
      UniImage image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image2;
      UniImage image2 = rootView.findViewById(id);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.info_frame;
      LinearLayout infoFrame = rootView.findViewById(id);
      if (infoFrame == null) {
        break missingId;
      }

      id = R.id.num_media_line;
      TextView numMediaLine = rootView.findViewById(id);
      if (numMediaLine == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // Casting the root requires the bound tree's top view to be a MaskedFrameLayout, otherwise a
      // ClassCastException is thrown.
      return new ViewMaicEventBinding((MaskedFrameLayout) rootView, aspectFrame, debugInfoButton,
          image, image2, infoFrame, numMediaLine, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
