/*
 * Binds the start_scrollview_and_content layout, whose RelativeLayout root holds a scroll view, a
 * content LinearLayout, an image and a progress bar. bind looks up five children by id in a fixed
 * order and takes the sixth field, contentFrame, from the root itself. Any missing child aborts
 * the whole binding with a NullPointerException naming its id. Instances are immutable once built,
 * and inflate is the usual entry point, ending in bind.
 */
package de.brilaro.cewe.cewefotowelt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.cewefotowelt.R;

public final class StartScrollviewAndContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout aroundTheScrollingContent;

  @NonNull
  public final ImageView ceweBrandFlag;

  @NonNull
  public final LinearLayout content;

  /**
   * Refers to the same RelativeLayout as rootView rather than to a child view.
   */
  @NonNull
  public final RelativeLayout contentFrame;

  @NonNull
  public final FixedScrollView scrollview;

  @NonNull
  public final ProgressBar waiting;

  private StartScrollviewAndContentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout aroundTheScrollingContent, @NonNull ImageView ceweBrandFlag,
      @NonNull LinearLayout content, @NonNull RelativeLayout contentFrame,
      @NonNull FixedScrollView scrollview, @NonNull ProgressBar waiting) {
    this.rootView = rootView;
    this.aroundTheScrollingContent = aroundTheScrollingContent;
    this.ceweBrandFlag = ceweBrandFlag;
    this.content = content;
    this.contentFrame = contentFrame;
    this.scrollview = scrollview;
    this.waiting = waiting;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartScrollviewAndContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartScrollviewAndContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the root gets the parent's layout params without being added twice;
    // the explicit addView below does the attach when asked.
    View root = inflater.inflate(R.layout.start_scrollview_and_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartScrollviewAndContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from this block skips the constructor call and lands on the error path with id still
    // set to the lookup that failed.
    missingId: {
      id = R.id.around_the_scrolling_content;
      FrameLayout aroundTheScrollingContent = rootView.findViewById(id);
      if (aroundTheScrollingContent == null) {
        break missingId;
      }

      id = R.id.cewe_brand_flag;
      ImageView ceweBrandFlag = rootView.findViewById(id);
      if (ceweBrandFlag == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      // The root serves as contentFrame, so no lookup or null check is needed; the cast fails with
      // a ClassCastException if the root is not a RelativeLayout.
      RelativeLayout contentFrame = (RelativeLayout) rootView;

      id = R.id.scrollview;
      FixedScrollView scrollview = rootView.findViewById(id);
      if (scrollview == null) {
        break missingId;
      }

      id = R.id.waiting;
      ProgressBar waiting = rootView.findViewById(id);
      if (waiting == null) {
        break missingId;
      }

      return new StartScrollviewAndContentBinding((RelativeLayout) rootView,
          aroundTheScrollingContent, ceweBrandFlag, content, contentFrame, scrollview, waiting);
    }
    // For example, if the progress bar is absent, every earlier lookup succeeds, id holds the
    // waiting id, and the message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
