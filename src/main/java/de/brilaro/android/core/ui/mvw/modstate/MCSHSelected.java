package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModView;

/**
 * Single selection: the tapped child becomes the selected one (View.setSelected), the one before
 * is deselected; the selection follows the item when children are bound again.
 */
public class MCSHSelected implements ChildrenStateHandler {
	private final ModView mModView;
	private int mSelectedPosition = -1;

	public MCSHSelected(ModView modView) {
		mModView = modView;
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	public void selectByItemPosition(int position) {
		mSelectedPosition = position;
		for (int i = 0; i < mModView.getChildCount(); i++) {
			View child = mModView.getChildAt(i);
			child.setSelected(mModView.getPositionOf(child) == position);
		}
	}

	@Override
	public void clearAllStates() {
		selectByItemPosition(-1);
	}

	@Override
	public void restoreState(View v) {
		v.setSelected(mModView.getPositionOf(v) == mSelectedPosition);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return false;
	}

	@Override
	public boolean isAllowedToClearAllStates() {
		return true;
	}

	@Override
	public void destroy() {
		mSelectedPosition = -1;
	}
}
