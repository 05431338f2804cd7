/*
 * Holds the minus and plus image buttons, the option text and the separator of the
 * project_details_option_quantity layout under a LinearLayout root. The inflate methods inflate
 * that layout and feed the root to bind, which looks the four ids up in order and builds the
 * holder only if each exists. The first id not found ends the search and is named in a
 * NullPointerException. It shares the option_text and separator ids with
 * ProjectDetailsOptionBinding, but each lookup searches only below the root it is given.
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
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ProjectDetailsOptionQuantityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView minusButton;

  @NonNull
  public final TextView optionText;

  @NonNull
  public final ImageView plusButton;

  @NonNull
  public final View separator;

  private ProjectDetailsOptionQuantityBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView minusButton, @NonNull TextView optionText,
      @NonNull ImageView plusButton, @NonNull View separator) {
    this.rootView = rootView;
    this.minusButton = minusButton;
    this.optionText = optionText;
    this.plusButton = plusButton;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectDetailsOptionQuantityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectDetailsOptionQuantityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false here and handled afterwards, so the parent only lends layout
    // parameters. If attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.project_details_option_quantity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectDetailsOptionQuantityBinding bind(@NonNull View rootView) {
    int id;
    // Example: for a root lacking plus_button, minus_button and option_text are found, then the
    // break happens with id set to R.id.plus_button. The separator lookup never runs.
    missingId: {
      id = R.id.minus_button;
      ImageView minusButton = rootView.findViewById(id);
      if (minusButton == null) {
        break missingId;
      }

      id = R.id.option_text;
      TextView optionText = rootView.findViewById(id);
      if (optionText == null) {
        break missingId;
      }

      id = R.id.plus_button;
      ImageView plusButton = rootView.findViewById(id);
      if (plusButton == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      return new ProjectDetailsOptionQuantityBinding((LinearLayout) rootView, minusButton,
          optionText, plusButton, separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
