/*
 * Gives typed access to four views of the project_check_page_item layout: the bar view, the
 * descriptions and inner linear layouts, and the subtitle text. Both inflate methods inflate that
 * layout without attaching it and then call bind, which also works on its own with a root that is
 * already inflated. bind resolves the four ids one by one and stops at the first one not found,
 * reporting its resource name. When all four are found, it casts the root to RelativeLayout and
 * builds the holder.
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
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;

public final class ProjectCheckPageItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as a plain View, so whatever view type carries page_item_bar in the layout is
   * accepted without a cast.
   */
  @NonNull
  public final View pageItemBar;

  @NonNull
  public final LinearLayout pageItemDescriptionsLayout;

  @NonNull
  public final LinearLayout pageItemInnerLayout;

  @NonNull
  public final TextView pageItemSubtitle;

  private ProjectCheckPageItemBinding(@NonNull RelativeLayout rootView,
      @NonNull View pageItemBar, @NonNull LinearLayout pageItemDescriptionsLayout,
      @NonNull LinearLayout pageItemInnerLayout, @NonNull TextView pageItemSubtitle) {
    this.rootView = rootView;
    this.pageItemBar = pageItemBar;
    this.pageItemDescriptionsLayout = pageItemDescriptionsLayout;
    this.pageItemInnerLayout = pageItemInnerLayout;
    this.pageItemSubtitle = pageItemSubtitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProjectCheckPageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProjectCheckPageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.project_check_page_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProjectCheckPageItemBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it identifies the view that could not be
    // found.
    int id;
    missingId: {
      id = R.id.page_item_bar;
      View pageItemBar = rootView.findViewById(id);
      if (pageItemBar == null) {
        break missingId;
      }

      id = R.id.page_item_descriptions_layout;
      LinearLayout pageItemDescriptionsLayout = rootView.findViewById(id);
      if (pageItemDescriptionsLayout == null) {
        break missingId;
      }

      id = R.id.page_item_inner_layout;
      LinearLayout pageItemInnerLayout = rootView.findViewById(id);
      if (pageItemInnerLayout == null) {
        break missingId;
      }

      id = R.id.page_item_subtitle;
      TextView pageItemSubtitle = rootView.findViewById(id);
      if (pageItemSubtitle == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed. A root that is not a RelativeLayout fails here
      // with a ClassCastException instead of the missing-view error.
      return new ProjectCheckPageItemBinding((RelativeLayout) rootView, pageItemBar,
          pageItemDescriptionsLayout, pageItemInnerLayout, pageItemSubtitle);
    }
    // Example: if page_item_inner_layout is absent, the first two lookups pass and id holds
    // R.id.page_item_inner_layout at the break. The message then ends with that id's full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
