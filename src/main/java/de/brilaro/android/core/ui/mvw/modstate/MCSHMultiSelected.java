package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModView;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi selection by item id (a child's id is its item's id): taps add children to the selection;
 * in DESELECT mode a tap on a selected child takes it out again, in SELECT_ONLY mode it is reported
 * as a click on a selected child.
 */
public class MCSHMultiSelected implements ChildrenStateHandler {

	public enum ClickMode {
		DESELECT, SELECT_ONLY
	}

	public interface MCSHSelectedListener {
		void onSelectionChanged(View view, int position, boolean isSelected);

		void onClickedSelected(View view, int position);
	}

	private final ModView mModView;
	private final List<Integer> mSelectedIds = new ArrayList<>();
	private final List<MCSHSelectedListener> mListeners = new ArrayList<>();
	private ClickMode mClickMode = ClickMode.DESELECT;

	public MCSHMultiSelected(ModView modView) {
		mModView = modView;
	}

	public void setClickMode(ClickMode clickMode) {
		mClickMode = clickMode;
	}

	public void registerListner(MCSHSelectedListener listener) {
		mListeners.add(listener);
	}

	public void clearListener() {
		mListeners.clear();
	}

	/**
	 * The ids of the selected items, in the order they were selected.
	 */
	public List<Integer> getSelectedItems() {
		return new ArrayList<>(mSelectedIds);
	}

	/**
	 * Selects the item whose child has this id.
	 */
	public void selectByItemId(int id) {
		if (mSelectedIds.contains(id)) {
			return;
		}
		mSelectedIds.add(id);
		View child = mModView.findChildById(id);
		if (child != null) {
			child.setSelected(true);
		}
		notifyChanged(child, true);
	}

	/**
	 * A tap on a child while multi selection is on.
	 */
	public void onClicked(View view, int position) {
		Integer id = view.getId();
		if (!mSelectedIds.contains(id)) {
			mSelectedIds.add(id);
			view.setSelected(true);
			notifyChanged(view, true);
		} else if (mClickMode == ClickMode.DESELECT) {
			mSelectedIds.remove(id);
			view.setSelected(false);
			notifyChanged(view, false);
		} else {
			for (MCSHSelectedListener l : new ArrayList<>(mListeners)) {
				l.onClickedSelected(view, position);
			}
		}
	}

	private void notifyChanged(View view, boolean selected) {
		int position = view == null ? -1 : mModView.getPositionOf(view);
		for (MCSHSelectedListener l : new ArrayList<>(mListeners)) {
			l.onSelectionChanged(view, position, selected);
		}
	}

	@Override
	public void clearAllStates() {
		mSelectedIds.clear();
		for (int i = 0; i < mModView.getChildCount(); i++) {
			mModView.getChildAt(i).setSelected(false);
		}
	}

	@Override
	public void restoreState(View v) {
		v.setSelected(mSelectedIds.contains(v.getId()));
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
		mSelectedIds.clear();
		mListeners.clear();
	}
}
