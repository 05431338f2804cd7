/*
 * Lets the user reorder groups in a RecyclerView by drag and drop through ItemTouchHelper. While a
 * drag is running, onMove only swaps item views and records the starting source and the latest
 * target, each as a pair of adapter position and group. The move is saved when the finger lifts,
 * through the touch listener set up in the constructor. Saving calls moveGroups on the overview
 * under a waiting dialog, and once the order is saved it refreshes every row between the two
 * positions. The touch listener and the drag callbacks share the pending pairs, and both guard
 * them with this instance's monitor.
 */
package de.brilaro.cewe.applib.core.ui.task.overview;

import android.view.MotionEvent;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public class TouchHelperCallbackMove extends ItemTouchHelper.Callback {

	private final DnDAbleOverview mOverview;
	private final ViewThreads mThreads;

	/**
	 * Source of the pending move: the position and group where the drag began. Null when no move
	 * is pending.
	 */
	private Pair<Integer, GroupId> currentMoving = null;
	/**
	 * Latest target of the pending move. It is replaced on each further step of the same drag,
	 * while the source stays as it was.
	 */
	private Pair<Integer, GroupId> currentTarget = null;

	public TouchHelperCallbackMove(DnDAbleOverview overview) {
		this.mOverview = overview;
		mThreads = new ViewThreads(overview.getRecyclerView());

		// ACTION_UP saves the pending move and clears both pairs. Returning false leaves the event
		// to the RecyclerView and ItemTouchHelper. Inside the lambda, this is the callback
		// instance, so it locks the same monitor as onMove.
		overview.getRecyclerView().setOnTouchListener((view, motionEvent) -> {
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				synchronized (this) {
					if (currentMoving != null && currentTarget != null) {
						internalMove(currentMoving.first, currentTarget.first, currentMoving.second, currentTarget.second);
					}
					currentMoving = null;
					currentTarget = null;
				}
			}
			return false;
		});
	}

	public static void attach(DnDAbleOverview overview) {
		new ItemTouchHelper(new TouchHelperCallbackMove(overview)).attachToRecyclerView(overview.getRecyclerView());
	}

	private void internalMove(int fromPos, int toPos, GroupId fromId, GroupId toId) {
		// The saving chain starts on the main thread, and the row refresh is posted back to it
		// after moveGroups reports the order saved.
		mThreads.main(() -> {
			WaitingDialog.forRunnable(mOverview.getRecyclerView().getContext(), false, null, () -> {
				mOverview.moveGroups(fromId, toId, () -> {
					mThreads.main(() -> {
						// The refresh covers the whole span between both ends, inclusive. For
						// example, a move from 5 to 2 refreshes 4 rows starting at position 2.
						if (fromPos > toPos) {
							mOverview.getRecyclerView().getAdapter().notifyItemRangeChanged(toPos, fromPos - toPos + 1);
						} else {
							mOverview.getRecyclerView().getAdapter().notifyItemRangeChanged(fromPos, toPos - fromPos + 1);
						}
					});
				});
			});
		});


	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Unmovable rows get no flags, so ItemTouchHelper starts no drag on them. Dragging is
		// allowed in all four directions and swiping in none.
		if (!mOverview.isMoveable(viewHolder.getAdapterPosition())) {
			return 0; // deny move
		}
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		int swipeFlags = 0;

		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		int fromPos = source.getAdapterPosition();
		int toPos = target.getAdapterPosition();
		GroupId fromId = mOverview.getGroupForPosition(fromPos);
		GroupId toId = mOverview.getGroupForPosition(toPos);

		if (!mOverview.isMoveable(fromPos) || !mOverview.isMoveable(toPos)) {
			// general deny
			return false;
		}

		RecyclerView.Adapter adapter = mOverview.getRecyclerView().getAdapter();
		if (adapter == null) {
			return false;
		}

		// Only the views change place here. The overview's order changes later, through
		// moveGroups.
		adapter.notifyItemMoved(fromPos, toPos); // swap the icons

		synchronized (this) {
			// A step continues the pending drag when the group found at the new source position is
			// the same object as the pending target group. In that case the starting source is
			// kept and only the target moves.
			if (currentTarget != null && fromId == currentTarget.second) {
				// still operating on same group, update target only
				currentTarget = new Pair<>(toPos, toId);
			} else {
				// another group is dragged now, commit the pending movement first
				if (currentTarget != null && currentMoving != null) {
					// A different group is now being dragged, so the earlier pending move is saved
					// before its pairs are overwritten.
					internalMove(currentMoving.first, currentTarget.first, currentMoving.second, currentTarget.second);
				}

				// backup for new movement, that takes affect on touch up
				currentMoving = new Pair<>(fromPos, fromId);
				currentTarget = new Pair<>(toPos, toId);
			}
		}

		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

	}

}
