/*
 * Wraps the style selection preview layout in one object that holds typed references to its views.
 * An inflate call builds the view tree from R.layout.style_selection_preview_view and passes its
 * root to bind. bind looks up seven child views by id in a fixed order and stores them with the
 * root in final fields. A single missing child aborts with a NullPointerException naming that id,
 * so no half-filled binding is returned.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.tabs.TabLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.views.LoadingView;

public final class StyleSelectionPreviewViewBinding implements ViewBinding {
  /**
   * Root of the inflated tree; getRoot returns it typed as RelativeLayout, so callers need no
   * cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewFixedAspectRatio aspectView;

  @NonNull
  public final LinearLayout designFeatures;

  @NonNull
  public final TextView designId;

  @NonNull
  public final TextView designName;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TabLayout tabLayout;

  private StyleSelectionPreviewViewBinding(
      @NonNull RelativeLayout rootView,
      @NonNull ViewFixedAspectRatio aspectView,
      @NonNull LinearLayout designFeatures,
      @NonNull TextView designId,
      @NonNull TextView designName,
      @NonNull LoadingView loadingView,
      @NonNull RecyclerView recyclerView,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.aspectView = aspectView;
    this.designFeatures = designFeatures;
    this.designId = designId;
    this.designName = designName;
    this.loadingView = loadingView;
    this.recyclerView = recyclerView;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StyleSelectionPreviewViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is attached nowhere and the caller must place getRoot()
    // in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StyleSelectionPreviewViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater give the root layout params that suit
    // parent, while the attach is done by hand below. With attachToParent true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.style_selection_preview_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding right after inflation makes a layout that lacks a required id fail at once.
    return bind(root);
  }

  @NonNull
  public static StyleSelectionPreviewViewBinding bind(@NonNull View rootView) {
    // id always holds the last looked-up view id, so the error can name the missing view.
    int id;
    // Any lookup that returns null breaks out of this block to the throw below, so reaching the
    // return means all seven views were found. If only tabLayout is absent, id is R.id.tabLayout
    // at the break and the message names it.
    missingId: {
      id = R.id.aspectView;
      // findViewById searches the root and all its descendants and returns the first match, so a
      // duplicated id resolves to whichever view is found first.
      ViewFixedAspectRatio aspectView = rootView.findViewById(id);
      if (aspectView == null) {
        break missingId;
      }

      id = R.id.designFeatures;
      LinearLayout designFeatures = rootView.findViewById(id);
      if (designFeatures == null) {
        break missingId;
      }

      id = R.id.designId;
      TextView designId = rootView.findViewById(id);
      if (designId == null) {
        break missingId;
      }

      id = R.id.designName;
      TextView designName = rootView.findViewById(id);
      if (designName == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LoadingView loadingView = rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout's root element is not a RelativeLayout,
      // even though every child lookup succeeded.
      return new StyleSelectionPreviewViewBinding((RelativeLayout) rootView, aspectView,
          designFeatures, designId, designName, loadingView, recyclerView, tabLayout);
    }
    // getResourceName turns the numeric id into a "package:id/name" string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
