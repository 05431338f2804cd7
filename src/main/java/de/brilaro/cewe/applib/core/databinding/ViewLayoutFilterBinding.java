/*
 * Holds typed references to the views of the view_layout_filter layout, so callers can reach its
 * two spinners, progress bars, radio buttons and labels without their own lookups. Callers either
 * inflate the layout through one of the two inflate methods, which end in bind, or call bind on a
 * view tree they already have. bind looks up all fifteen child views by ID in a fixed order and
 * constructs the binding only once every one is found. The first missing view aborts with an
 * exception naming it. All fields are final and set once in the private constructor, so a binding
 * never changes which views it points to.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class ViewLayoutFilterBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout viewLayoutFilterImageCountEnableGroup;

  @NonNull
  public final TextView viewLayoutFilterInfoText;

  @NonNull
  public final Spinner viewLayoutFilterPhotocount;

  @NonNull
  public final LinearLayout viewLayoutFilterPhotocountContent;

  @NonNull
  public final FrameLayout viewLayoutFilterPhotocountFrame;

  @NonNull
  public final ProgressBar viewLayoutFilterPhotocountProgress;

  @NonNull
  public final Spinner viewLayoutFilterStyle;

  @NonNull
  public final LinearLayout viewLayoutFilterStyleContent;

  @NonNull
  public final FrameLayout viewLayoutFilterStyleFrame;

  @NonNull
  public final TextView viewLayoutFilterStyleHeadline;

  @NonNull
  public final ProgressBar viewLayoutFilterStyleProgress;

  @NonNull
  public final RadioButton viewLayoutFilterUseCountSpinner;

  @NonNull
  public final TextView viewLayoutFilterUseCountSpinnerLabel;

  @NonNull
  public final RadioButton viewLayoutFilterUseMatchingCount;

  @NonNull
  public final TextView viewLayoutFilterUseMatchingCountLabel;

  /**
   * Stores the references exactly as bind found them; there are no null checks here because bind
   * has already rejected any missing view.
   */
  private ViewLayoutFilterBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout viewLayoutFilterImageCountEnableGroup,
      @NonNull TextView viewLayoutFilterInfoText, @NonNull Spinner viewLayoutFilterPhotocount,
      @NonNull LinearLayout viewLayoutFilterPhotocountContent,
      @NonNull FrameLayout viewLayoutFilterPhotocountFrame,
      @NonNull ProgressBar viewLayoutFilterPhotocountProgress,
      @NonNull Spinner viewLayoutFilterStyle, @NonNull LinearLayout viewLayoutFilterStyleContent,
      @NonNull FrameLayout viewLayoutFilterStyleFrame, @NonNull TextView viewLayoutFilterStyleHeadline,
      @NonNull ProgressBar viewLayoutFilterStyleProgress,
      @NonNull RadioButton viewLayoutFilterUseCountSpinner,
      @NonNull TextView viewLayoutFilterUseCountSpinnerLabel,
      @NonNull RadioButton viewLayoutFilterUseMatchingCount,
      @NonNull TextView viewLayoutFilterUseMatchingCountLabel) {
    this.rootView = rootView;
    this.viewLayoutFilterImageCountEnableGroup = viewLayoutFilterImageCountEnableGroup;
    this.viewLayoutFilterInfoText = viewLayoutFilterInfoText;
    this.viewLayoutFilterPhotocount = viewLayoutFilterPhotocount;
    this.viewLayoutFilterPhotocountContent = viewLayoutFilterPhotocountContent;
    this.viewLayoutFilterPhotocountFrame = viewLayoutFilterPhotocountFrame;
    this.viewLayoutFilterPhotocountProgress = viewLayoutFilterPhotocountProgress;
    this.viewLayoutFilterStyle = viewLayoutFilterStyle;
    this.viewLayoutFilterStyleContent = viewLayoutFilterStyleContent;
    this.viewLayoutFilterStyleFrame = viewLayoutFilterStyleFrame;
    this.viewLayoutFilterStyleHeadline = viewLayoutFilterStyleHeadline;
    this.viewLayoutFilterStyleProgress = viewLayoutFilterStyleProgress;
    this.viewLayoutFilterUseCountSpinner = viewLayoutFilterUseCountSpinner;
    this.viewLayoutFilterUseCountSpinnerLabel = viewLayoutFilterUseCountSpinnerLabel;
    this.viewLayoutFilterUseMatchingCount = viewLayoutFilterUseMatchingCount;
    this.viewLayoutFilterUseMatchingCountLabel = viewLayoutFilterUseMatchingCountLabel;
  }

  @NonNull
  public View getRoot() {
    // Delegates to getTypedRoot, so both accessors return the same object and differ only in
    // declared type.
    return getTypedRoot();
  }

  @NonNull
  public LinearLayout getTypedRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLayoutFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the inflated root gets no layout parameters
    // from a parent and is not added anywhere, so the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLayoutFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, even when attachToParent is true, so the returned root is
    // the layout's own top view rather than the parent; a given parent still supplies the layout
    // parameters for that view.
    View root = inflater.inflate(R.layout.view_layout_filter, parent, false);
    // Attaching is done by hand after inflation; with attachToParent true the parent must be
    // non-null, otherwise addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the fresh tree, so a layout that lacks any required ID fails here rather than
    // later.
    return bind(root);
  }

  @NonNull
  public static ViewLayoutFilterBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up; after a break it still names the view that was not
    // found, and the code after the block turns it into the error message.
    int id;
    // Each lookup breaks out of this labeled block on null, which skips the return; control
    // reaches the constructor call only when all fifteen views are found. Example: if the
    // photocount spinner is missing, the first two lookups succeed, id is left as
    // R.id.view_layout_filter_photocount, and the exception names that ID.
    missingId: {
      id = R.id.view_layout_filter_image_count_enable_group;
      // findViewById searches rootView and its descendants, and the result is assigned to a typed
      // variable, so a view with this ID but another class causes a ClassCastException rather than
      // a null.
      RelativeLayout viewLayoutFilterImageCountEnableGroup = rootView.findViewById(id);
      if (viewLayoutFilterImageCountEnableGroup == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_info_text;
      TextView viewLayoutFilterInfoText = rootView.findViewById(id);
      if (viewLayoutFilterInfoText == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_photocount;
      Spinner viewLayoutFilterPhotocount = rootView.findViewById(id);
      if (viewLayoutFilterPhotocount == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_photocount_content;
      LinearLayout viewLayoutFilterPhotocountContent = rootView.findViewById(id);
      if (viewLayoutFilterPhotocountContent == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_photocount_frame;
      FrameLayout viewLayoutFilterPhotocountFrame = rootView.findViewById(id);
      if (viewLayoutFilterPhotocountFrame == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_photocount_progress;
      ProgressBar viewLayoutFilterPhotocountProgress = rootView.findViewById(id);
      if (viewLayoutFilterPhotocountProgress == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_style;
      Spinner viewLayoutFilterStyle = rootView.findViewById(id);
      if (viewLayoutFilterStyle == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_style_content;
      LinearLayout viewLayoutFilterStyleContent = rootView.findViewById(id);
      if (viewLayoutFilterStyleContent == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_style_frame;
      FrameLayout viewLayoutFilterStyleFrame = rootView.findViewById(id);
      if (viewLayoutFilterStyleFrame == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_style_headline;
      TextView viewLayoutFilterStyleHeadline = rootView.findViewById(id);
      if (viewLayoutFilterStyleHeadline == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_style_progress;
      ProgressBar viewLayoutFilterStyleProgress = rootView.findViewById(id);
      if (viewLayoutFilterStyleProgress == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_use_count_spinner;
      RadioButton viewLayoutFilterUseCountSpinner = rootView.findViewById(id);
      if (viewLayoutFilterUseCountSpinner == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_use_count_spinner_label;
      TextView viewLayoutFilterUseCountSpinnerLabel = rootView.findViewById(id);
      if (viewLayoutFilterUseCountSpinnerLabel == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_use_matching_count;
      RadioButton viewLayoutFilterUseMatchingCount = rootView.findViewById(id);
      if (viewLayoutFilterUseMatchingCount == null) {
        break missingId;
      }

      id = R.id.view_layout_filter_use_matching_count_label;
      TextView viewLayoutFilterUseMatchingCountLabel = rootView.findViewById(id);
      if (viewLayoutFilterUseMatchingCountLabel == null) {
        break missingId;
      }

      // The root itself is cast to LinearLayout, so bind also requires rootView to be a
      // LinearLayout; any other type throws ClassCastException after all lookups have passed.
      return new ViewLayoutFilterBinding((LinearLayout) rootView,
          viewLayoutFilterImageCountEnableGroup, viewLayoutFilterInfoText,
          viewLayoutFilterPhotocount, viewLayoutFilterPhotocountContent,
          viewLayoutFilterPhotocountFrame, viewLayoutFilterPhotocountProgress,
          viewLayoutFilterStyle, viewLayoutFilterStyleContent, viewLayoutFilterStyleFrame,
          viewLayoutFilterStyleHeadline, viewLayoutFilterStyleProgress,
          viewLayoutFilterUseCountSpinner, viewLayoutFilterUseCountSpinnerLabel,
          viewLayoutFilterUseMatchingCount, viewLayoutFilterUseMatchingCountLabel);
    }
    // Converts the numeric ID into its resource name, in package:id/entry form, so the message
    // shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException that callers get instead of a binding; a partly filled
    // binding is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
