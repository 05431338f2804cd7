/*
 * Wraps the activity_selection layout so callers get its root ConstraintLayout and the
 * FragmentView with id selection_fragment as typed fields. Both inflate overloads end in bind,
 * which does the lookup and builds the instance. The single-argument inflate passes no parent and
 * does not attach. The references are taken once at bind time, so an instance stays tied to that
 * one view tree.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.FragmentView;

public final class ActivitySelectionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentView selectionFragment;

  private ActivitySelectionBinding(@NonNull ConstraintLayout rootView, @NonNull FragmentView selectionFragment) {
    this.rootView = rootView;
    this.selectionFragment = selectionFragment;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent supply layout params. The addView
    // below attaches the root once, and only when asked.
    View root = inflater.inflate(R.layout.activity_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectionBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.selection_fragment;
      FragmentView selectionFragment = rootView.findViewById(id);
      if (selectionFragment == null) {
        break missingId;
      }

      // The lookup runs before this cast. A tree that lacks the fragment view therefore reports
      // the missing id rather than a ClassCastException.
      return new ActivitySelectionBinding((ConstraintLayout) rootView, selectionFragment);
    }
    // getResourceName turns the int id into a package:type/name string, so the message names the
    // view instead of giving a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
