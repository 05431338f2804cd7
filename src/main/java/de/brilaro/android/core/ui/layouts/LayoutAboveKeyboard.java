package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A frame that keeps its content above the soft keyboard: while the keyboard covers the lower part
 * of the window, the frame's bottom padding is the covered height.
 */
public class LayoutAboveKeyboard extends FrameLayout {

	private final Rect mVisible = new Rect();
	private final int  mBasePaddingBottom;

	private final ViewTreeObserver.OnGlobalLayoutListener mListener = this::updateKeyboardPadding;

	public LayoutAboveKeyboard(Context context) {
		super(context);
		mBasePaddingBottom = getPaddingBottom();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(mListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
		super.onDetachedFromWindow();
	}

	private void updateKeyboardPadding() {
		getWindowVisibleDisplayFrame(mVisible);
		int[] pos = new int[2];
		getLocationOnScreen(pos);
		// the part of this frame below the visible window frame is covered by the keyboard
		int covered = Math.max(0, pos[1] + getHeight() - mVisible.bottom);
		int bottom = mBasePaddingBottom + covered;
		if (getPaddingBottom() != bottom) {
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
		}
	}
}
