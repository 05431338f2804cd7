/*
 * Binds the fragment_photobook_config_overview layout: a LinearLayoutCompat root with three
 * PhotobookConfigOptionView rows for cover, paper and size. inflate builds the tree detached from
 * parent, attaches it by hand when asked, and then calls bind. bind finds the rows by id and
 * either builds the binding or throws. The fields are final and set once, so the binding reflects
 * the tree at bind time and does not follow later view replacements.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigOptionView;

public final class FragmentPhotobookConfigOverviewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final PhotobookConfigOptionView optionCover;

  @NonNull
  public final PhotobookConfigOptionView optionPaper;

  @NonNull
  public final PhotobookConfigOptionView optionSize;

  private FragmentPhotobookConfigOverviewBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull PhotobookConfigOptionView optionCover,
      @NonNull PhotobookConfigOptionView optionPaper,
      @NonNull PhotobookConfigOptionView optionSize) {
    this.rootView = rootView;
    this.optionCover = optionCover;
    this.optionPaper = optionPaper;
    this.optionSize = optionSize;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotobookConfigOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotobookConfigOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false to the inflater so that the root is added at most once, by
    // the addView call below.
    View root = inflater.inflate(R.layout.fragment_photobook_config_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotobookConfigOverviewBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one is reported by its resource name.
    int id;
    // The rows are looked up in the order cover, paper, size. All three share one type, so the
    // field assignment cannot catch ids that were swapped in the layout; only the id names decide
    // which row lands in which field. For example, if option_paper is missing while option_size
    // exists, the NPE names option_paper and option_size is never looked up.
    missingId: {
      id = R.id.option_cover;
      PhotobookConfigOptionView optionCover = rootView.findViewById(id);
      if (optionCover == null) {
        break missingId;
      }

      id = R.id.option_paper;
      PhotobookConfigOptionView optionPaper = rootView.findViewById(id);
      if (optionPaper == null) {
        break missingId;
      }

      id = R.id.option_size;
      PhotobookConfigOptionView optionSize = rootView.findViewById(id);
      if (optionSize == null) {
        break missingId;
      }

      // A root that is not a LinearLayoutCompat throws ClassCastException here, after all three
      // rows were found.
      return new FragmentPhotobookConfigOverviewBinding((LinearLayoutCompat) rootView, optionCover,
          optionPaper, optionSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
