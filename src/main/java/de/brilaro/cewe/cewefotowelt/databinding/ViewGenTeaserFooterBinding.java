/*
 * Binds the view_gen_teaser_footer layout: a FrameLayout root holding an HtmlTextView description,
 * its LinearLayout container, an AppCompatImageView down arrow and a RelativeLayout for text
 * content. inflate produces the tree, and bind resolves the four children by id, in that order,
 * before wrapping them with the cast root. All fields are final and non-null once construction
 * succeeds. Any absent child makes bind throw a NullPointerException naming its id instead of
 * returning a partial binding.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.cewefotowelt.R;

public final class ViewGenTeaserFooterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * findViewById searches the root and all its descendants, so this view may sit at any depth
   * below the root.
   */
  @NonNull
  public final HtmlTextView viewGenTeaserFooterDescription;

  @NonNull
  public final LinearLayout viewGenTeaserFooterDescriptionContainer;

  @NonNull
  public final AppCompatImageView viewGenTeaserFooterDownArrow;

  @NonNull
  public final RelativeLayout viewGenTeaserFooterTextContentLayout;

  /**
   * Private; bind is the only caller and has already checked every argument.
   */
  private ViewGenTeaserFooterBinding(@NonNull FrameLayout rootView,
      @NonNull HtmlTextView viewGenTeaserFooterDescription,
      @NonNull LinearLayout viewGenTeaserFooterDescriptionContainer,
      @NonNull AppCompatImageView viewGenTeaserFooterDownArrow,
      @NonNull RelativeLayout viewGenTeaserFooterTextContentLayout) {
    this.rootView = rootView;
    this.viewGenTeaserFooterDescription = viewGenTeaserFooterDescription;
    this.viewGenTeaserFooterDescriptionContainer = viewGenTeaserFooterDescriptionContainer;
    this.viewGenTeaserFooterDownArrow = viewGenTeaserFooterDownArrow;
    this.viewGenTeaserFooterTextContentLayout = viewGenTeaserFooterTextContentLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGenTeaserFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGenTeaserFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so layout params come from parent; the optional addView below
    // does the attaching.
    View root = inflater.inflate(R.layout.view_gen_teaser_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGenTeaserFooterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labelled block lets all four null checks share one error path; at a break, id holds the
    // most recent lookup's id.
    missingId: {
      id = R.id.view_gen_teaser_footer_description;
      HtmlTextView viewGenTeaserFooterDescription = rootView.findViewById(id);
      if (viewGenTeaserFooterDescription == null) {
        break missingId;
      }

      id = R.id.view_gen_teaser_footer_description_container;
      LinearLayout viewGenTeaserFooterDescriptionContainer = rootView.findViewById(id);
      if (viewGenTeaserFooterDescriptionContainer == null) {
        break missingId;
      }

      id = R.id.view_gen_teaser_footer_down_arrow;
      AppCompatImageView viewGenTeaserFooterDownArrow = rootView.findViewById(id);
      if (viewGenTeaserFooterDownArrow == null) {
        break missingId;
      }

      id = R.id.view_gen_teaser_footer_text_content_layout;
      RelativeLayout viewGenTeaserFooterTextContentLayout = rootView.findViewById(id);
      if (viewGenTeaserFooterTextContentLayout == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; the FrameLayout cast on the root happens last.
      return new ViewGenTeaserFooterBinding((FrameLayout) rootView,
          viewGenTeaserFooterDescription, viewGenTeaserFooterDescriptionContainer,
          viewGenTeaserFooterDownArrow, viewGenTeaserFooterTextContentLayout);
    }
    // For example, if the arrow is missing, the first two lookups succeed, id is set to
    // view_gen_teaser_footer_down_arrow, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
