/*
 * Keeps the selected look of a list's visible children in step with a file selection. The
 * constructor registers a listener on the selection, and each select or deselect event calls
 * refresh. refresh moves to the main thread if needed, then runs restoreState on every child: it
 * looks up the child's position, the adapter's id for it, and whether the selection has that id.
 * destroy unregisters the listener.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModView;
import de.brilaro.android.core.ui.mvw.modstate.ChildrenStateHandler;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.views.ViewImage2;

import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Marks the children of a list whose entries are in the file selection as selected, and follows
 * the selection's changes. The selection itself is changed by the picker, not by this handler.
 */
public class MCSHFileSelection implements ChildrenStateHandler {
	private final ModView mModView;
	private final IAdapterId mAdapter;
	private final IFileSelection mSelection;
	/**
	 * Bound to the main looper so refresh can be reposted there when the selection reports from
	 * another thread.
	 */
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final IFileSelection.FileSelectionListener mListener = new IFileSelection.FileSelectionListener() {
		@Override
		public void onFilesSelected(IFileSelection selection, List<DTOContainer> nsel) {
			refresh();
		}

		@Override
		public void onFilesDeselected(IFileSelection selection, List<DTOContainer> dsel) {
			refresh();
		}

		@Override
		public void onAllFilesDeselected(IFileSelection selection, List<Id> dsel) {
			refresh();
		}

		// Prediction changes trigger no refresh; only select and deselect events re-mark the
		// children.
		@Override
		public void onPredictionChanged(IFileSelection selection) {
		}
	};

	public MCSHFileSelection(ModView modView, IAdapterId adapter, IFileSelection selection) {
		mModView = modView;
		mAdapter = adapter;
		mSelection = selection;
		if (mSelection != null) {
			mSelection.registerListener(mListener);
		}
	}

	private void refresh() {
		// Views may only be touched on the main thread, so a call from elsewhere posts itself and
		// returns, and the children are re-marked later rather than now.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mMain.post(this::refresh);
			return;
		}
		// Only the children present at this moment are walked.
		for (int i = 0; i < mModView.getChildCount(); i++) {
			restoreState(mModView.getChildAt(i));
		}
	}

	@Override
	public void clearAllStates() {
		for (int i = 0; i < mModView.getChildCount(); i++) {
			setSelected(mModView.getChildAt(i), false);
		}
	}

	@Override
	public void restoreState(View v) {
		if (mSelection == null) {
			return;
		}
		// A negative position is skipped, leaving the view's mark as it was.
		int position = mModView.getPositionOf(v);
		if (position < 0) {
			return;
		}
		Result<Id, DSErr> id = mAdapter.getId(position);
		// An id the adapter fails to give counts as not selected, so the view is unmarked.
		setSelected(v, id.isOk() && mSelection.has(id.get()));
	}

	private static void setSelected(View v, boolean selected) {
		if (v instanceof ViewImage2) {
			((ViewImage2) v).setSelected(selected);
		} else {
			v.setSelected(selected);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return false;
	}

	/**
	 * The marks follow the selection, so clearing the list's states leaves them.
	 */
	@Override
	public boolean isAllowedToClearAllStates() {
		return false;
	}

	@Override
	public void destroy() {
		if (mSelection != null) {
			mSelection.unregisterListener(mListener);
		}
	}
}
