/*
 * Binds the cover_and_paper_selection_tile2 layout, which exposes no child views, so the binding
 * holds only the root ConstraintLayout. The inflate overloads inflate detached, attach by hand
 * when asked, and end in bind.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.book.R;

import java.util.Objects;

public final class CoverAndPaperSelectionTile2Binding {
  @NonNull
  private final ConstraintLayout rootView;

  private CoverAndPaperSelectionTile2Binding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CoverAndPaperSelectionTile2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CoverAndPaperSelectionTile2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cover_and_paper_selection_tile2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CoverAndPaperSelectionTile2Binding bind(@NonNull View rootView) {
    // bind makes no child lookups. Its only checks are this null test, which throws an NPE naming
    // "rootView", and the cast below, which throws ClassCastException if the root is not a
    // ConstraintLayout.
    Objects.requireNonNull(rootView, "rootView");
    return new CoverAndPaperSelectionTile2Binding((ConstraintLayout) rootView);
  }
}
