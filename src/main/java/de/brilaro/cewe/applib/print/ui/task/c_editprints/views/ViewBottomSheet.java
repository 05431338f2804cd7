package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.core.collections.Arrays;

/**
 * Just a implementation of a bottom sheet view, declaring all parameters and functions that all bottom sheets have, but
 * not all will use.
 */
public class ViewBottomSheet extends FrameLayout {

  /**
   * Designed for listener that will be told when the user closes the bottom sheet
   */
  public interface OnCloseSheet {
    void onCloseSheet(ViewBottomSheet bottomSheet);
  }

  private BottomSheetBehavior mSheetBehavior;
  private OnCloseSheet mOnCloseSheet;

  /**
   * Maximum height of the sheet (in pixels)
   */
  private int mMaximumHeight = 0;

  public ViewBottomSheet(Context context) {
    this(context, null);
  }

  public ViewBottomSheet(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  /**
   * Activate a maximum height for the sheet
   */
  public void setMaxHeight(int maxHeight) {
    boolean hasChanged = mMaximumHeight != maxHeight;
    mMaximumHeight = maxHeight;
    if (hasChanged) {
      // Forces a new measure pass, because the height is applied only in onMeasure.
      forceLayout();
      requestLayout();
      invalidate();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Adds the maximum height if wanted via setMaxHeight()
    if (this.mMaximumHeight != 0) {
      // A non-zero maximum forces exactly that height whatever the parent allows. Zero means no
      // limit.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaximumHeight, MeasureSpec.EXACTLY);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // The behavior is looked up on the first measure, after the view has been attached with its
    // layout params. toggleBottomSheet and collapseBottomSheet depend on this having run.
    if (mSheetBehavior == null) {
      mSheetBehavior = BottomSheetBehavior.from(this);
      mSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
          // This fires for every change to collapsed, including ones started by
          // collapseBottomSheet.
          if (newState == BottomSheetBehavior.STATE_COLLAPSED && mOnCloseSheet != null) {
            mOnCloseSheet.onCloseSheet(ViewBottomSheet.this);
          }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
      });
    }
  }

  public void toggleBottomSheet() {
    if (mSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
      mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    } else {
      collapseBottomSheet();
    }
  }

  public void collapseBottomSheet() {
    if (mSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      mSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }

  /**
   * Set all buttons in a container unselected
   *
   * @param container Button container
   * @param keep      Buttons to keep selected
   */
  protected void deselectAllButtons(ViewGroup container, View... keep) {

    // A single null view arrives as a one-element array, so every child is deselected. Only a null
    // array leaves every button as it is.
    for (int i = 0; i < container.getChildCount(); i++) {
      View button = container.getChildAt(i);
      if (keep != null) {
        if (!Arrays.contains(keep, button)) {
          button.setSelected(false);
        }
      }
    }
  }

  public void setOnCloseSheet(OnCloseSheet onCloseSheet) {
    mOnCloseSheet = onCloseSheet;
  }

  /**
   * No Touch events are passed through a bottom sheet, so no clicks will work in view beneath
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consumes every touch, so views underneath never receive it.
    return true;
  }
}
