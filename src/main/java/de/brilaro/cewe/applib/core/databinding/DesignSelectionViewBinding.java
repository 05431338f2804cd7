/*
 * Holds typed references to a design selection layout: a checkbox, the design image and two
 * warning images under a RelativeLayout root. inflate creates R.layout.design_selection_view and
 * passes the root to bind, and bind also works on a view created elsewhere. The four children are
 * looked up in a fixed order. The first missing one stops bind with an exception, so every field
 * of a returned binding is non-null.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.cewe.applib.core.R;

public final class DesignSelectionViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * An AppCompatCheckBox, so its checked state can be read or set straight from this field.
   */
  @NonNull
  public final AppCompatCheckBox designSelectionCheckbox;

  @NonNull
  public final AppCompatImageView designSelectionImage;

  /**
   * The two warning images are separate views, so each can be shown or hidden independently of the
   * other.
   */
  @NonNull
  public final AppCompatImageView designSelectionNonliveWarning;

  @NonNull
  public final AppCompatImageView designSelectionTestWarning;

  /**
   * Only called from bind, after every lookup has returned a view.
   */
  private DesignSelectionViewBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatCheckBox designSelectionCheckbox,
      @NonNull AppCompatImageView designSelectionImage,
      @NonNull AppCompatImageView designSelectionNonliveWarning,
      @NonNull AppCompatImageView designSelectionTestWarning) {
    this.rootView = rootView;
    this.designSelectionCheckbox = designSelectionCheckbox;
    this.designSelectionImage = designSelectionImage;
    this.designSelectionNonliveWarning = designSelectionNonliveWarning;
    this.designSelectionTestWarning = designSelectionTestWarning;
  }

  /**
   * Delegates to getRootLayout, so both accessors return the same RelativeLayout instance.
   */
  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public RelativeLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static DesignSelectionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent with a null parent ends in NullPointerException from addView. Pass a
   * parent whenever attaching.
   */
  @NonNull
  public static DesignSelectionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout root because attachToRoot is false, and bind depends on
    // receiving that root.
    View root = inflater.inflate(R.layout.design_selection_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout holding all four ids in its subtree. Otherwise the cast or
   * the missing-view check throws.
   */
  @NonNull
  public static DesignSelectionViewBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order. For example, if only design_selection_test_warning is missing,
    // the first three lookups succeed and id ends as R.id.design_selection_test_warning.
    missingId: {
      id = R.id.design_selection_checkbox;
      AppCompatCheckBox designSelectionCheckbox = rootView.findViewById(id);
      if (designSelectionCheckbox == null) {
        break missingId;
      }

      id = R.id.design_selection_image;
      AppCompatImageView designSelectionImage = rootView.findViewById(id);
      if (designSelectionImage == null) {
        break missingId;
      }

      id = R.id.design_selection_nonlive_warning;
      AppCompatImageView designSelectionNonliveWarning = rootView.findViewById(id);
      if (designSelectionNonliveWarning == null) {
        break missingId;
      }

      id = R.id.design_selection_test_warning;
      AppCompatImageView designSelectionTestWarning = rootView.findViewById(id);
      if (designSelectionTestWarning == null) {
        break missingId;
      }

      return new DesignSelectionViewBinding((RelativeLayout) rootView, designSelectionCheckbox,
          designSelectionImage, designSelectionNonliveWarning, designSelectionTestWarning);
    }
    // Looks up the resource name of the last id tried, which names the first view the layout did
    // not contain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
