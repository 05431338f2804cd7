/*
 * Binding runs from the adapter's observers: a full change rebinds every position, an invalidation
 * first moves all children to the spare pool, and an append from an MVAbsAdapter binds only the
 * new positions. Each bind asks the adapter for a view, records its position and view type, sets
 * its id, removes it from any old parent and adds it with the binder's layout params. The default
 * state setter and then each children state handler restore the child's state before the binder
 * wires it. Spares are filed by view type in a pool capped per type.
 */
package de.brilaro.android.core.ui.mvw;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.ui.mvw.modstate.ChildrenStateHandler;
import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model-view part of the mvw lists: binds an adapter's items as children of a view group
 * (reusing the children of the same view type, and keeping a few spare ones), gives each child its
 * item's id, and lets the state handlers set each bound child's state (default state first).
 */
public class ModView {

	/**
	 * The list around the view group: lays a bound child out and wires its gestures.
	 */
	public interface ChildBinder {
		ViewGroup.LayoutParams getLayoutParamsFor(View child, int position);

		/**
		 * Called last in bind, after the child was added and its states restored, so the gesture
		 * wiring sees the child's final state.
		 */
		void onChildBound(View child, int position);
	}

	private final ViewGroup mViewGroup;
	private final ChildBinder mBinder;
	private final List<ChildrenStateHandler> mHandlers = new ArrayList<>();
	/**
	 * Filled only by bind and cleared whenever all children are removed, so a spare or detached
	 * view answers -1 in getPositionOf.
	 */
	private final Map<View, Integer> mPositions = new HashMap<>();
	/**
	 * Unlike the positions, kept for spares too, so keepSpare can file a child under its type; the
	 * entry is dropped only when the pool for that type is full.
	 */
	private final Map<View, Integer> mViewTypes = new HashMap<>();
	private final SparseArray<ArrayDeque<View>> mRecycler = new SparseArray<>();
	private DefaultStateSetter mDefaultStateHandler;
	private BaseAdapter mAdapter;
	private int mViewsToKeep = 10;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindAll();
		}

		@Override
		public void onInvalidated() {
			recycleAll();
			bindAll();
		}
	};

	/**
	 * Appends skip the full rebind; positions already bound keep their children.
	 */
	private final MVAbsAdapter.DataSetAddedObserver mAddedObserver = this::bindAppended;

	public ModView(ViewGroup viewGroup, ChildBinder binder) {
		mViewGroup = viewGroup;
		mBinder = binder;
	}

	public ViewGroup getViewGroup() {
		return mViewGroup;
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			if (mAdapter instanceof MVAbsAdapter) {
				((MVAbsAdapter) mAdapter).unregisterDataSetAddedObserver(mAddedObserver);
			}
		}
		// The spares and view types are dropped with the old adapter, because its view type
		// numbers mean nothing to the new one.
		recycleAll();
		mRecycler.clear();
		mViewTypes.clear();
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
			if (adapter instanceof MVAbsAdapter) {
				((MVAbsAdapter) adapter).registerDataSetAddedObserver(mAddedObserver);
			}
		}
		bindAll();
	}

	/**
	 * How many unused children of each view type are kept for reuse.
	 */
	public void setNumberOfViewsToKeepInRecycler(int count) {
		mViewsToKeep = count;
	}

	public void setDefaultStateHandler(DefaultStateSetter handler) {
		if (mDefaultStateHandler != null) {
			mDefaultStateHandler.destroy();
		}
		mDefaultStateHandler = handler;
		restoreStates();
	}

	public void addChildrenStateHandler(ChildrenStateHandler handler) {
		// A handler added twice is ignored; the children already bound get the new handler's state
		// at once.
		if (!mHandlers.contains(handler)) {
			mHandlers.add(handler);
			for (int i = 0; i < getChildCount(); i++) {
				handler.restoreState(getChildAt(i));
			}
		}
	}

	public void removeChildrenStateHandler(ChildrenStateHandler handler) {
		mHandlers.remove(handler);
	}

	public int getChildCount() {
		return mViewGroup.getChildCount();
	}

	public View getChildAt(int index) {
		return mViewGroup.getChildAt(index);
	}

	public View getFirstChild() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	/**
	 * The adapter position the child is bound to, -1 for a view that is no bound child.
	 */
	public int getPositionOf(View child) {
		Integer position = mPositions.get(child);
		return position == null ? -1 : position;
	}

	public View findChildById(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == id) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Lets the state handlers see the touch event first; true when one consumed it.
	 */
	public boolean dispatchTouchToHandlers(MotionEvent event) {
		if (mDefaultStateHandler != null && mDefaultStateHandler.onTouchEvent(event)) {
			return true;
		}
		// Iterates a copy so a handler may add or remove handlers while it handles the event.
		for (ChildrenStateHandler h : new ArrayList<>(mHandlers)) {
			if (h.onTouchEvent(event)) {
				return true;
			}
		}
		return false;
	}

	public void clearAllStates() {
		if (mDefaultStateHandler != null && mDefaultStateHandler.isAllowedToClearAllStates()) {
			mDefaultStateHandler.clearAllStates();
		}
		for (ChildrenStateHandler h : new ArrayList<>(mHandlers)) {
			if (h.isAllowedToClearAllStates()) {
				h.clearAllStates();
			}
		}
	}

	private void restoreStates() {
		for (int i = 0; i < getChildCount(); i++) {
			restoreState(getChildAt(i));
		}
	}

	private void restoreState(View child) {
		if (mDefaultStateHandler != null) {
			mDefaultStateHandler.restoreState(child);
		}
		for (ChildrenStateHandler h : new ArrayList<>(mHandlers)) {
			h.restoreState(child);
		}
	}

	/**
	 * Binds every item again; a child already showing an item of the same view type at that place
	 * is reused first, then a spare one.
	 */
	private void bindAll() {
		List<View> old = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		// All children are removed first so the add order in bind equals the adapter position
		// order.
		mViewGroup.removeAllViews();
		mPositions.clear();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int position = 0; position < count; position++) {
			int type = mAdapter.getItemViewType(position);
			View convert = null;
			// A child is reused only at its own index with the same view type; for example, if the
			// old child at 2 had type 0 and position 2 now has type 1, a spare of type 1 is taken
			// and the old child goes to the pool below.
			if (position < old.size() && typeOf(old.get(position)) == type) {
				convert = old.get(position);
				old.set(position, null);
			} else {
				convert = takeSpare(type);
			}
			bind(position, type, convert);
		}
		// Slots reused above were set to null; the rest are old children with no position now.
		for (View unused : old) {
			if (unused != null) {
				keepSpare(unused);
			}
		}
	}

	private void bindAppended() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Starts at the child count, assuming positions 0 up to the count minus one are already
		// bound in order.
		for (int position = getChildCount(); position < count; position++) {
			int type = mAdapter.getItemViewType(position);
			bind(position, type, takeSpare(type));
		}
	}

	private void bind(int position, int type, View convert) {
		View child = mAdapter.getView(position, convert, mViewGroup);
		mPositions.put(child, position);
		mViewTypes.put(child, type);
		// The long item id is cast to int, so only its low 32 bits remain; findChildById matches
		// on this value.
		child.setId((int) mAdapter.getItemId(position));
		// The adapter may hand back a view that still has a parent, and addView would throw for
		// it.
		if (child.getParent() instanceof ViewGroup) {
			((ViewGroup) child.getParent()).removeView(child);
		}
		mViewGroup.addView(child, mBinder.getLayoutParamsFor(child, position));
		restoreState(child);
		mBinder.onChildBound(child, position);
	}

	private int typeOf(View child) {
		Integer type = mViewTypes.get(child);
		return type == null ? -1 : type;
	}

	private void recycleAll() {
		for (int i = 0; i < getChildCount(); i++) {
			keepSpare(getChildAt(i));
		}
		mViewGroup.removeAllViews();
		mPositions.clear();
	}

	private View takeSpare(int type) {
		ArrayDeque<View> spares = mRecycler.get(type);
		// An empty or missing pool gives null, and the adapter then creates a new view.
		return spares == null ? null : spares.poll();
	}

	private void keepSpare(View child) {
		int type = typeOf(child);
		ArrayDeque<View> spares = mRecycler.get(type);
		if (spares == null) {
			spares = new ArrayDeque<>();
			mRecycler.put(type, spares);
		}
		// With the default of 10, the eleventh unused child of one type is not kept and is left to
		// be collected.
		if (spares.size() < mViewsToKeep) {
			spares.add(child);
		} else {
			mViewTypes.remove(child);
		}
	}
}
