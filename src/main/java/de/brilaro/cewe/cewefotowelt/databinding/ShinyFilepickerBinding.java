/*
 * Wraps the shiny_filepicker layout: a ConstraintLayout root holding a navigation bottom bar and a
 * RecyclerView of sources. inflate inflates it unattached, optionally adds it to a parent, and
 * calls bind. bind finds both children by id and throws a NullPointerException naming the first
 * one that is missing.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.cewefotowelt.R;

public final class ShinyFilepickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewButtonNavigationBottomBar bottomBar;

  @NonNull
  public final RecyclerView sourcesList;

  private ShinyFilepickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewButtonNavigationBottomBar bottomBar, @NonNull RecyclerView sourcesList) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.sourcesList = sourcesList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShinyFilepickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShinyFilepickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.shiny_filepicker, parent, false);
    // attachToParent true requires a non-null parent; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShinyFilepickerBinding bind(@NonNull View rootView) {
    int id;
    // bottom_bar is checked before sources_list. If both are missing, only bottom_bar is named in
    // the message, because id still holds its value at the break.
    missingId: {
      id = R.id.bottom_bar;
      ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.sources_list;
      RecyclerView sourcesList = rootView.findViewById(id);
      if (sourcesList == null) {
        break missingId;
      }

      // Both children were found; a root that is not a ConstraintLayout fails at this cast with
      // ClassCastException.
      return new ShinyFilepickerBinding((ConstraintLayout) rootView, bottomBar, sourcesList);
    }
    // getResourceName maps the numeric id to its resource name so the error message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
