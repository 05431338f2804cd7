/*
 * Binds the image_text_button layout, a RelativeLayout containing a button, a picture and a text
 * view from the AppCompat widget set. inflate creates the view, optionally attaches it, and calls
 * bind, which finds the three children by ID in turn. A binding is returned only when every child
 * is found; otherwise a NullPointerException names the missing ID.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ImageTextButtonBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final AppCompatButton imageTextButtonButton;

  public final AppCompatImageView imageTextButtonPicture;

  public final AppCompatTextView imageTextButtonText;

  private ImageTextButtonBinding(RelativeLayout rootView, AppCompatButton imageTextButtonButton,
      AppCompatImageView imageTextButtonPicture, AppCompatTextView imageTextButtonText) {
    this.rootView = rootView;
    this.imageTextButtonButton = imageTextButtonButton;
    this.imageTextButtonPicture = imageTextButtonPicture;
    this.imageTextButtonText = imageTextButtonText;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageTextButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root the parent's layout params;
    // attaching later requires a non-null parent.
    View root = inflater.inflate(R.layout.image_text_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageTextButtonBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view ID so a missing view can be reported.
    int id;
    // The block is left on the first null lookup, so the order button, picture, text decides which
    // ID is reported. Example: if both picture and text are missing, id is
    // R.id.image_text_button_picture when the break fires, and only that ID appears in the
    // message.
    missingId: {
      id = R.id.image_text_button_button;
      AppCompatButton imageTextButtonButton = rootView.findViewById(id);
      if (imageTextButtonButton == null) {
        break missingId;
      }

      id = R.id.image_text_button_picture;
      AppCompatImageView imageTextButtonPicture = rootView.findViewById(id);
      if (imageTextButtonPicture == null) {
        break missingId;
      }

      id = R.id.image_text_button_text;
      AppCompatTextView imageTextButtonText = rootView.findViewById(id);
      if (imageTextButtonText == null) {
        break missingId;
      }

      // All three children are non-null here; the cast fails with ClassCastException if the root
      // is not a RelativeLayout.
      return new ImageTextButtonBinding((RelativeLayout) rootView, imageTextButtonButton,
          imageTextButtonPicture, imageTextButtonText);
    }
    // The stored ID becomes a package:type/name string so the failure names the view rather than a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
