/*
 * Wraps a layout that combines a CustomSeekBar with a background image and a zero-mark view under
 * a ConstraintLayout root. inflate creates R.layout.custom_seekbar_with_text and passes the root
 * to bind, which looks up the three children and throws if any is absent. The finished binding
 * lets callers reach each of the three views without searching for it again.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor_new.CustomSeekBar;

public final class CustomSeekbarWithTextBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared with the CustomSeekBar type, so the view under custom_seekbar must be that class or a
   * subclass for the assignment in bind to work.
   */
  @NonNull
  public final CustomSeekBar customSeekbar;

  @NonNull
  public final AppCompatImageView customSeekbarBackgroundImage;

  /**
   * Kept as a plain View, so any view class in the layout satisfies the lookup.
   */
  @NonNull
  public final View customSeekbarZeroMark;

  private CustomSeekbarWithTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomSeekBar customSeekbar,
      @NonNull AppCompatImageView customSeekbarBackgroundImage,
      @NonNull View customSeekbarZeroMark) {
    this.rootView = rootView;
    this.customSeekbar = customSeekbar;
    this.customSeekbarBackgroundImage = customSeekbarBackgroundImage;
    this.customSeekbarZeroMark = customSeekbarZeroMark;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static CustomSeekbarWithTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, because the root is added through
   * parent.addView. When it is false, parent only supplies layout parameters.
   */
  @NonNull
  public static CustomSeekbarWithTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.custom_seekbar_with_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView has to be a ConstraintLayout, or the cast in the return statement throws
   * ClassCastException.
   */
  @NonNull
  public static CustomSeekbarWithTextBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup exits this block, and the remaining lookups are skipped. For example, a
    // missing background image leaves id at R.id.custom_seekbar_background_image for the message.
    missingId: {
      id = R.id.custom_seekbar;
      CustomSeekBar customSeekbar = rootView.findViewById(id);
      if (customSeekbar == null) {
        break missingId;
      }

      id = R.id.custom_seekbar_background_image;
      AppCompatImageView customSeekbarBackgroundImage = rootView.findViewById(id);
      if (customSeekbarBackgroundImage == null) {
        break missingId;
      }

      id = R.id.custom_seekbar_zero_mark;
      View customSeekbarZeroMark = rootView.findViewById(id);
      if (customSeekbarZeroMark == null) {
        break missingId;
      }

      return new CustomSeekbarWithTextBinding((ConstraintLayout) rootView, customSeekbar,
          customSeekbarBackgroundImage, customSeekbarZeroMark);
    }
    // Looks up the resource name of the failed id, so the error shows a readable identifier
    // instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
