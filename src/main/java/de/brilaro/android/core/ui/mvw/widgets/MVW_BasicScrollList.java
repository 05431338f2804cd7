package de.brilaro.android.core.ui.mvw.widgets;

import android.content.ClipData;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.mvw.ModView;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

/**
 * A scrolling list of an adapter's items (see ModView) with an optional header in front of them. Its
 * children can be made clickable, long-pressable, selectable (one) and multi-selectable; the
 * handlers of these gestures tell their listeners which child and position they concern.
 */
public abstract class MVW_BasicScrollList<A extends BaseAdapter> extends FrameLayout implements ModView.ChildBinder {
	private final LinearLayout mFrame;
	private final ModView mModView;
	private final MCSHClicked mClickedHandler = new MCSHClicked();
	private final MCSHLongPressed mLongPressedHandler = new MCSHLongPressed();
	private final MCSHSelected mSelectedHandler;
	private final MCSHMultiSelected mMultiSelectedHandler;
	private View mHeader;
	private boolean mChildrenClickable;
	private boolean mChildrenLongPressable;
	private boolean mChildrenSelectable;
	private boolean mChildrenMultiSelectable;
	private int mPaddingBetweenChildren;
	private View mPressedView;
	private View mLongPressedView;
	private MotionEvent mLastDown;
	private final ViewGroup mScroller;
	private boolean mInterceptForwardTouchEvents = true;

	protected MVW_BasicScrollList(Context context, int orientation) {
		super(context);
		ViewGroup scroller = createScroller(context);
		mScroller = scroller;
		mFrame = new LinearLayout(context);
		mFrame.setOrientation(orientation);
		ViewGroup content = createContent(context);
		mFrame.addView(content, new LinearLayout.LayoutParams(
				orientation == LinearLayout.VERTICAL ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
				orientation == LinearLayout.VERTICAL ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
		scroller.addView(mFrame);
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mModView = new ModView(content, this);
		mSelectedHandler = new MCSHSelected(mModView);
		mMultiSelectedHandler = new MCSHMultiSelected(mModView);
	}

	/**
	 * The scrolling container the list lies in.
	 */
	protected abstract ViewGroup createScroller(Context context);

	/**
	 * The view group the items are bound into.
	 */
	protected abstract ViewGroup createContent(Context context);

	/**
	 * Whether the children's state handlers see the touch events before the children (and may
	 * consume them); on by default.
	 */
	public void setInterceptForwardTouchEvents(boolean intercept) {
		mInterceptForwardTouchEvents = intercept;
	}

	/**
	 * Scrolls so the child of the item lies at the start of the list.
	 */
	public void scrollToItemByPosition(int position, boolean animated) {
		View child = null;
		for (int i = 0; i < mModView.getChildCount(); i++) {
			if (mModView.getPositionOf(mModView.getChildAt(i)) == position) {
				child = mModView.getChildAt(i);
				break;
			}
		}
		if (child == null) {
			return;
		}
		int x = child.getLeft() + ((View) child.getParent()).getLeft();
		int y = child.getTop() + ((View) child.getParent()).getTop();
		boolean vertical = mFrame.getOrientation() == LinearLayout.VERTICAL;
		if (animated && mScroller instanceof android.widget.ScrollView) {
			((android.widget.ScrollView) mScroller).smoothScrollTo(0, y);
		} else if (animated && mScroller instanceof android.widget.HorizontalScrollView) {
			((android.widget.HorizontalScrollView) mScroller).smoothScrollTo(x, 0);
		} else {
			mScroller.scrollTo(vertical ? 0 : x, vertical ? y : 0);
		}
	}

	/**
	 * Scrolls to the item once the list is laid out (at once when it is).
	 */
	public void forceScrollToItemByPosition(int position) {
		if (isLaidOut() && !isLayoutRequested()) {
			scrollToItemByPosition(position, false);
		} else {
			post(() -> scrollToItemByPosition(position, false));
		}
	}

	public ModView getModview() {
		return mModView;
	}

	public void setAdapter(A adapter) {
		mModView.setAdapter(adapter);
	}

	@SuppressWarnings("unchecked")
	public A getAdapter() {
		return (A) mModView.getAdapter();
	}

	/**
	 * Puts a view in front of the items, scrolling with them; null removes it.
	 */
	public void setViewHeader(View header) {
		if (mHeader != null) {
			mFrame.removeView(mHeader);
		}
		mHeader = header;
		if (header != null) {
			mFrame.addView(header, 0);
		}
	}

	/**
	 * How the items lie within the list's frame.
	 */
	public void setGravity(int gravity) {
		mFrame.setGravity(gravity);
	}

	public void setPaddingLayout(int left, int top, int right, int bottom) {
		mFrame.setPadding(left, top, right, bottom);
	}

	public void setPaddingBetweenChildreen(int padding) {
		mPaddingBetweenChildren = padding;
		for (int i = 0; i < mModView.getChildCount(); i++) {
			View child = mModView.getChildAt(i);
			child.setLayoutParams(getLayoutParamsFor(child, mModView.getPositionOf(child)));
		}
	}

	protected int getPaddingBetweenChildren() {
		return mPaddingBetweenChildren;
	}

	public void setChildrenClickable(boolean clickable) {
		mChildrenClickable = clickable;
	}

	public void setChildrenLongPressable(boolean longPressable) {
		mChildrenLongPressable = longPressable;
	}

	public void setChildrenSelectable(boolean selectable) {
		mChildrenSelectable = selectable;
		if (selectable) {
			mModView.addChildrenStateHandler(mSelectedHandler);
		} else {
			mModView.removeChildrenStateHandler(mSelectedHandler);
		}
	}

	public void setChildrenMultiSelectable(boolean multiSelectable) {
		mChildrenMultiSelectable = multiSelectable;
		if (multiSelectable) {
			mModView.addChildrenStateHandler(mMultiSelectedHandler);
		} else {
			mModView.removeChildrenStateHandler(mMultiSelectedHandler);
		}
	}

	public boolean isChildrenMultiSelectableEnabled() {
		return mChildrenMultiSelectable;
	}

	public MCSHClicked getClickedHandler() {
		return mClickedHandler;
	}

	public MCSHLongPressed getLongPressedHandler() {
		return mLongPressedHandler;
	}

	public MCSHSelected getSelectedHandler() {
		return mSelectedHandler;
	}

	public MCSHMultiSelected getMultiSelectedHandler() {
		return mMultiSelectedHandler;
	}

	/**
	 * The child the last touch went down on, null when it went down between the children.
	 */
	public View getPressedView() {
		return mPressedView;
	}

	/**
	 * Whether a long press on a child starts dragging it (the event is the touch that went down).
	 */
	protected boolean shouldStartDrag(MotionEvent event) {
		return false;
	}

	@Override
	public void onChildBound(final View child, final int position) {
		child.setOnClickListener(v -> onChildClicked(v));
		child.setOnLongClickListener(v -> onChildLongPressed(v));
	}

	private void onChildClicked(View v) {
		int position = mModView.getPositionOf(v);
		if (mChildrenMultiSelectable) {
			mMultiSelectedHandler.onClicked(v, position);
		} else if (mChildrenSelectable) {
			mSelectedHandler.selectByItemPosition(position);
		}
		if (mChildrenClickable) {
			mClickedHandler.onClicked(v, position);
		}
	}

	private boolean onChildLongPressed(View v) {
		if (!mChildrenLongPressable) {
			return false;
		}
		mLongPressedView = v;
		mLongPressedHandler.onLongPressed(v, mModView.getPositionOf(v));
		if (mLastDown != null && shouldStartDrag(mLastDown)) {
			v.startDragAndDrop(ClipData.newPlainText("", String.valueOf(v.getId())), new View.DragShadowBuilder(v), v, 0);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mPressedView = findChildUnder(ev);
			if (mLastDown != null) {
				mLastDown.recycle();
			}
			mLastDown = MotionEvent.obtain(ev);
		}
		if (mInterceptForwardTouchEvents && mModView.dispatchTouchToHandlers(ev)) {
			return true;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mLongPressedView != null) {
			View released = mLongPressedView;
			mLongPressedView = null;
			mLongPressedHandler.onReleased(released, mModView.getPositionOf(released));
		}
		return handled;
	}

	private View findChildUnder(MotionEvent ev) {
		int[] loc = new int[2];
		for (int i = 0; i < mModView.getChildCount(); i++) {
			View child = mModView.getChildAt(i);
			child.getLocationOnScreen(loc);
			float x = ev.getRawX();
			float y = ev.getRawY();
			if (x >= loc[0] && x < loc[0] + child.getWidth() && y >= loc[1] && y < loc[1] + child.getHeight()) {
				return child;
			}
		}
		return null;
	}
}
