/*
 * Wraps the inflated page-configuration screen: a ConstraintLayout root plus final, typed
 * references to its child views, so callers read fields instead of searching the tree themselves.
 * Both inflate overloads end in bind, which looks up each required child by ID in a fixed order
 * and stops at the first one that is absent. The two guidelines are looked up without a check and
 * may therefore be null. The object holds no other state; every reference is set once in the
 * private constructor and never changes.
 */
package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.brilaro.cewe.applib.book.R;

/**
 * A view binding class for the layout file R.layout.uis_autogen_configure_pages
 */
public final class UisAutogenConfigurePagesBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the root to ConstraintLayout, so a
   * root of any other type fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView avgText;

  @NonNull
  public final FrameLayout bottomPanel;

  @NonNull
  public final LinearLayout contentLinearLayout;

  @NonNull
  public final TextView examplePage;

  /**
   * Unlike the other children, this field and guideline2 hold whatever findViewById returned, so
   * callers must null-check them before use.
   */
  @Nullable
  public final Guideline guideline1;

  @Nullable
  public final Guideline guideline2;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView maxPageCount;

  @NonNull
  public final TextView minPageCount;

  @NonNull
  public final SeekBar pagesSelect;

  @NonNull
  public final FrameLayout preview;

  @NonNull
  public final TextView recommendation;

  @NonNull
  public final TextView smartImageDistributionDesc;

  @NonNull
  public final TextView smartImageDistributionTitle;

  @NonNull
  public final SwitchMaterial smartSwitch;

  @NonNull
  public final LinearLayout texts;

  @NonNull
  public final LinearLayout topLayout;

  @NonNull
  public final TextView warnings;

  /**
   * Private, so instances come only from bind; the constructor performs no checks and trusts bind
   * to have verified every non-null argument.
   */
  private UisAutogenConfigurePagesBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView avgText, @NonNull FrameLayout bottomPanel,
      @NonNull LinearLayout contentLinearLayout, @NonNull TextView examplePage,
      @Nullable Guideline guideline1, @Nullable Guideline guideline2, @NonNull TextView infoText,
      @NonNull TextView maxPageCount, @NonNull TextView minPageCount, @NonNull SeekBar pagesSelect,
      @NonNull FrameLayout preview, @NonNull TextView recommendation,
      @NonNull TextView smartImageDistributionDesc,
      @NonNull TextView smartImageDistributionTitle, @NonNull SwitchMaterial smartSwitch,
      @NonNull LinearLayout texts, @NonNull LinearLayout topLayout, @NonNull TextView warnings) {
    this.rootView = rootView;
    this.avgText = avgText;
    this.bottomPanel = bottomPanel;
    this.contentLinearLayout = contentLinearLayout;
    this.examplePage = examplePage;
    this.guideline1 = guideline1;
    this.guideline2 = guideline2;
    this.infoText = infoText;
    this.maxPageCount = maxPageCount;
    this.minPageCount = minPageCount;
    this.pagesSelect = pagesSelect;
    this.preview = preview;
    this.recommendation = recommendation;
    this.smartImageDistributionDesc = smartImageDistributionDesc;
    this.smartImageDistributionTitle = smartImageDistributionTitle;
    this.smartSwitch = smartSwitch;
    this.texts = texts;
    this.topLayout = topLayout;
    this.warnings = warnings;
  }

  /**
   * Returns the same view that inflate produced or that was handed to bind, not a copy.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout represented through this view binding class without attaching it to any parent element.
   * Calls inflate(inflater, null, false).
   */
  @NonNull
  public static UisAutogenConfigurePagesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout parameters from a container; callers that need
    // them should use the three-argument overload.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout represented through this view binding class.
   * @param attachToParent whether or not the inflated layout is directly attached to a parent.
   */
  @NonNull
  public static UisAutogenConfigurePagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the returned view is the layout root itself;
    // passing the parent still lets its layout parameters be applied to the root.
    @NonNull
    View root = inflater.inflate(R.layout.uis_autogen_configure_pages, parent, false);
    // Attaching is done by hand afterwards so that bind receives the root rather than the parent;
    // a true flag with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the given view to a view binding object.
   * This method assumes, that the given view conforms to the appropriate xml layout structure.
   * If a required child view cannot be found in the given view, a {@link NullPointerException} is thrown.
   */
  @NonNull
  public static UisAutogenConfigurePagesBinding bind(@NonNull View viewRoot) {
    // Holds the ID of the lookup in progress, so after a break it still names the child that was
    // not found.
    int id;
    // Each failed lookup breaks out of this labeled block and skips the return, landing on the
    // error path below.
    missingId: {
      id = R.id.avg_text;
      TextView avgText = viewRoot.findViewById(id);
      if (avgText == null) {
        break missingId;
      }

      id = R.id.bottom_panel;
      FrameLayout bottomPanel = viewRoot.findViewById(id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.content_linear_layout;
      LinearLayout contentLinearLayout = viewRoot.findViewById(id);
      if (contentLinearLayout == null) {
        break missingId;
      }

      id = R.id.examplePage;
      TextView examplePage = viewRoot.findViewById(id);
      if (examplePage == null) {
        break missingId;
      }

      // The guidelines are optional and may be null
      Guideline guideline1 = viewRoot.findViewById(R.id.guideline1);

      // The guideline lookups leave id untouched, so a missing guideline never reaches the error
      // path and never changes the ID it reports.
      Guideline guideline2 = viewRoot.findViewById(R.id.guideline2);

      id = R.id.info_text;
      TextView infoText = viewRoot.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.maxPageCount;
      TextView maxPageCount = viewRoot.findViewById(id);
      if (maxPageCount == null) {
        break missingId;
      }

      id = R.id.minPageCount;
      TextView minPageCount = viewRoot.findViewById(id);
      if (minPageCount == null) {
        break missingId;
      }

      id = R.id.pages_select;
      SeekBar pagesSelect = viewRoot.findViewById(id);
      if (pagesSelect == null) {
        break missingId;
      }

      id = R.id.preview;
      FrameLayout preview = viewRoot.findViewById(id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.recommendation;
      TextView recommendation = viewRoot.findViewById(id);
      if (recommendation == null) {
        break missingId;
      }

      id = R.id.smart_image_distribution_desc;
      TextView smartImageDistributionDesc = viewRoot.findViewById(id);
      if (smartImageDistributionDesc == null) {
        break missingId;
      }

      id = R.id.smart_image_distribution_title;
      TextView smartImageDistributionTitle = viewRoot.findViewById(id);
      if (smartImageDistributionTitle == null) {
        break missingId;
      }

      id = R.id.smartSwitch;
      SwitchMaterial smartSwitch = viewRoot.findViewById(id);
      if (smartSwitch == null) {
        break missingId;
      }

      id = R.id.texts;
      LinearLayout texts = viewRoot.findViewById(id);
      if (texts == null) {
        break missingId;
      }

      id = R.id.topLayout;
      LinearLayout topLayout = viewRoot.findViewById(id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.warnings;
      TextView warnings = viewRoot.findViewById(id);
      if (warnings == null) {
        break missingId;
      }

      // The cast runs only after every required child has been found, so a root of the wrong type
      // surfaces as ClassCastException, not as a missing-view error.
      return new UisAutogenConfigurePagesBinding((ConstraintLayout) viewRoot, avgText,
          bottomPanel, contentLinearLayout, examplePage, guideline1, guideline2, infoText,
          maxPageCount, minPageCount, pagesSelect, preview, recommendation,
          smartImageDistributionDesc, smartImageDistributionTitle, smartSwitch, texts, topLayout,
          warnings);
    }
    // Example: if only the warnings view is absent, every earlier check passes, id equals
    // R.id.warnings, and getResourceName turns it into its readable package:type/name form for the
    // message.
    String missingId = viewRoot.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
