package de.brilaro.android.core.ui.lifecycle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Stack;

import de.brilaro.android.core.ui.UIProperties;

/**
 * The activity's content view under a UIController: the tool bar on top, the views of the current
 * user interface state below (or under it, see {@link UIToolBar#isRespectInLayout()}) and the side
 * menu over both. Keeps the back stack of the states left going forward.
 */
@SuppressLint("ViewConstructor")
public class UIViewGroup extends ViewGroup {

	/** A state left going forward: its class, the bundle it saved and what created it (null once restored). */
	public static class StackEntry {
		private final Class<? extends AbsUserInterfaceState> mStateClass;
		private final Bundle mState;
		private final AbsUserInterfaceState.OnSwitchState mCreator;

		public StackEntry(Class<? extends AbsUserInterfaceState> stateClass, Bundle state, AbsUserInterfaceState.OnSwitchState creator) {
			mStateClass = stateClass;
			mState = state;
			mCreator = creator;
		}

		AbsUserInterfaceState.OnSwitchState getCreator() {
			return mCreator;
		}

		public Class<? extends AbsUserInterfaceState> getStateClass() {
			return mStateClass;
		}

		public Bundle getState() {
			return mState;
		}
	}

	private final UIController<?> mController;
	private final UIToolBar mToolBar;
	private final Stack<StackEntry> mBackStack = new Stack<>();
	private View mSideMenu;
	private boolean mBlockTouchesUnderToolBar;

	public UIViewGroup(Context context, UIController<?> controller, UIToolBar toolBar) {
		super(context);
		mController = controller;
		mToolBar = toolBar;
		addView(toolBar);
	}

	public Stack<StackEntry> getBackStack() {
		return mBackStack;
	}

	/** The saved state of the screen going back leads to (changes to it reach that screen), null if none. */
	public Bundle getLastInstanceFromHistory() {
		return mBackStack.empty() ? null : mBackStack.peek().getState();
	}

	/** Adds a view of the current state below the tool bar and the side menu. */
	void addStateView(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, indexOfChild(mToolBar));
	}

	void removeStateView(View view) {
		if (view.getParent() == this) {
			removeView(view);
		}
	}

	/** Shows the side menu over everything, or hides it (null). */
	void setSideMenu(View sideMenu) {
		if (mSideMenu != null && mSideMenu != sideMenu) {
			removeView(mSideMenu);
		}
		mSideMenu = sideMenu;
		if (sideMenu != null && sideMenu.getParent() != this) {
			if (sideMenu.getParent() instanceof ViewGroup) {
				((ViewGroup) sideMenu.getParent()).removeView(sideMenu);
			}
			addView(sideMenu);
		}
	}

	View getSideMenu() {
		return mSideMenu;
	}

	/** While set, touches on the area of the tool bar do not reach the views below. */
	void setBlockTouchesUnderToolBar(boolean block) {
		mBlockTouchesUnderToolBar = block;
	}

	private int getContentTop() {
		return mToolBar.getVisibility() != GONE && mToolBar.isRespectInLayout() ? mToolBar.getMeasuredHeight() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (mToolBar.getVisibility() != GONE) {
			mToolBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mController.getActionbarConfigurator().getToolbarHeight(), MeasureSpec.EXACTLY));
		}
		final AbsUserInterfaceState<?> state = mController.getCurrentUIS();
		if (state != null) {
			state.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - getContentTop()), MeasureSpec.EXACTLY));
		}
		if (mSideMenu != null) {
			final int menuWidth = Math.min(width * 4 / 5, UIProperties.dipToPix(320));
			mSideMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		if (mToolBar.getVisibility() != GONE) {
			mToolBar.layout(0, 0, width, mToolBar.getMeasuredHeight());
		}
		final AbsUserInterfaceState<?> state = mController.getCurrentUIS();
		if (state != null) {
			state.onLayout(changed, 0, getContentTop(), width, height);
		}
		if (mSideMenu != null) {
			mSideMenu.layout(0, 0, mSideMenu.getMeasuredWidth(), mSideMenu.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mBlockTouchesUnderToolBar && ev.getY() < mToolBar.getBottom()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches intercepted above end here
		return mBlockTouchesUnderToolBar || super.onTouchEvent(event);
	}
}
