/*
 * Holds typed references to the footer, its description text, the next button and the pages list
 * of the project_check layout. The inflate methods inflate that layout and hand the root to bind.
 * bind finds the four ids in turn under the root and builds the holder only if all exist;
 * otherwise it reports the first missing id by name in a NullPointerException.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ProjectCheckBinding implements ViewBinding {
  /**
   * Typed as plain View, so bind accepts any root type here without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final View footer;

  @NonNull
  public final TextView footerDescription;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final ListView pagesList;

  private ProjectCheckBinding(@NonNull View rootView, @NonNull View footer,
      @NonNull TextView footerDescription, @NonNull Button nextButton,
      @NonNull ListView pagesList) {
    this.rootView = rootView;
    this.footer = footer;
    this.footerDescription = footerDescription;
    this.nextButton = nextButton;
    this.pagesList = pagesList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With parent given and attach set to false, the inflater takes the parent's layout
    // parameters, and the add, if wanted, happens just below. A true flag with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.project_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectCheckBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block. id still holds that lookup's id, and the code
    // after the block turns it into the error message.
    missingId: {
      id = R.id.footer;
      View footer = rootView.findViewById(id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.footer_description;
      TextView footerDescription = rootView.findViewById(id);
      if (footerDescription == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pages_list;
      ListView pagesList = rootView.findViewById(id);
      if (pagesList == null) {
        break missingId;
      }

      return new ProjectCheckBinding(rootView, footer, footerDescription, nextButton, pagesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
