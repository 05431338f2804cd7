package de.brilaro.android.core.ui.lifecycle;

import android.content.res.Configuration;
import android.view.Menu;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * A screen of the app. It is created for its controller, holds the views it shows in the
 * controller's view group, and is switched to and away from by the controller, which keeps a
 * back stack of the states left going forward (their class and saved bundle).
 * <p>
 * Lifecycle: constructor, {@link #onAppear()} once shown, {@link #activityOnPause()} and
 * {@link #activityOnResume()} with the activity, {@link #onSaveInstanceState()} when left or
 * saved, and {@link #release()} when left for good.
 */
public abstract class AbsUserInterfaceState<UICtrl extends UIController<?>> {
	/** name of the properties kept per state class, see {@link #savePropertiesTransient} */
	private static final String PROPERTIES = "properties";

	public interface OnSwitchState {
		AbsUserInterfaceState switchState() throws Exception;
	}

	protected final UICtrl mController;
	protected final Context mContext;
	private final String mName;
	private final List<View> mStateViews = new ArrayList<>();
	private boolean mIsBackStackNode = true;
	private boolean mShown;
	private boolean mDisappearing;
	private Integer mBackgroundColor;

	public AbsUserInterfaceState(UICtrl controller, String name, View... views) throws SwitchingException {
		if (controller == null) {
			throw new SwitchingException("no controller for " + name);
		}
		mController = controller;
		mContext = controller.getContext();
		mName = name;
		// added without the overridable addView, the subclass is not constructed yet
		for (View v : views) {
			insertView(v, mStateViews.size());
		}
	}

	public String getName() {
		return mName;
	}

	/** The string resource resId, formatted with args if any. */
	public String getRString(int resId, Object... args) {
		return args.length == 0 ? mContext.getString(resId) : mContext.getString(resId, args);
	}

	/** The orientation the activity takes while this state shows. */
	public int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	public UIToolBar getToolBar() {
		return mController.getToolBar();
	}

	public StandardActionbarConfigurator<?> getActionbarConfigurator() {
		return mController.getActionbarConfigurator();
	}

	/** false: leaving this state forward does not put it on the back stack */
	public void setIsBackStackNode(boolean isBackStackNode) {
		mIsBackStackNode = isBackStackNode;
	}

	public boolean isBackStackNode() {
		return mIsBackStackNode;
	}

	public boolean isShown() {
		return mShown;
	}

	/** Puts the tool bar in front of this state's views (e.g. over a view added later). */
	protected void bringToolBarToFront() {
		getToolBar().bringToFront();
	}

	/** The device configuration changed (e.g. rotated) while this state shows. */
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * The tool bar's menu is created; states that set this as the configurator's listener adapt it.
	 *
	 * @return true if the menu was changed
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/** Whether the controller is leaving (or has left) this state. */
	public boolean isDisappearingOrDisappeared() {
		return mDisappearing;
	}

	/**
	 * The background behind this state's views while it shows; animate fades it in from the
	 * current one.
	 */
	protected void setBackgroundColor(int color, boolean animate) {
		mBackgroundColor = color;
		if (mShown) {
			mController.setStateBackground(color, animate);
		}
	}

	protected void setGoingForward(OnSwitchState onSwitchState) {
		mController.setGoingForward(onSwitchState);
	}

	protected void setGoingBackward(OnSwitchState onSwitchState) {
		mController.setGoingBackward(onSwitchState);
	}

	/**
	 * Back was pressed while this state shows.
	 *
	 * @return true if handled; by default the controller goes back to the prior state
	 */
	public boolean dispatchBackButtonClick() {
		return mController.goBackward();
	}

	/**
	 * The app is crashing while this state shows (e.g. to save what the user did); called on the
	 * crashing thread.
	 */
	public void onCrash(Thread thread, Throwable throwable) {
	}

	/** Called once the state's views are shown. */
	protected void onAppear() {
	}

	public void activityOnResume() {
	}

	public void activityOnPause() {
	}

	/**
	 * Called before the controller leaves this state for the next one.
	 *
	 * @return true if this state takes over the switch and runs nextStateChange itself later (e.g.
	 * after a question), false to switch at once
	 */
	protected boolean releasePriorStateChange(Runnable nextStateChange) {
		return false;
	}

	/** Frees what the state holds; called after the state has been left. */
	protected abstract void release();

	/**
	 * @return the state to keep; the back stack recreates the state from it through a constructor
	 * (controller, Bundle)
	 */
	public Bundle onSaveInstanceState() {
		return new Bundle();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (View v : mStateViews) {
			v.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (View v : mStateViews) {
			v.layout(left, top, right, bottom);
		}
	}

	/**
	 * Adds a view of this state; it shows in the controller's view group while the state shows.
	 *
	 * @return false if the view is already there
	 */
	protected boolean addView(View view) {
		return insertView(view, mStateViews.size());
	}

	protected boolean addView(View view, int index) {
		return insertView(view, index);
	}

	private boolean insertView(View view, int index) {
		if (view == null || mStateViews.contains(view)) {
			return false;
		}
		index = Math.max(0, Math.min(index, mStateViews.size()));
		mStateViews.add(index, view);
		if (mShown) {
			mController.getViewGroup().addStateView(view);
		}
		return true;
	}

	protected boolean removeView(View view) {
		return removeView(view, false);
	}

	/**
	 * @param destroyView also empties the view's tree
	 * @return false if the view is not one of this state
	 */
	protected boolean removeView(View view, boolean destroyView) {
		if (!mStateViews.remove(view)) {
			return false;
		}
		mController.getViewGroup().removeStateView(view);
		if (destroyView) {
			destroyRecursive(view);
		}
		return true;
	}

	/** Shows the view as the only one of this state. */
	public void setContentView(View view) {
		for (View v : new ArrayList<>(mStateViews)) {
			if (v != view) {
				removeView(v, false);
			}
		}
		addView(view);
	}

	protected List<View> getViews() {
		return Collections.unmodifiableList(mStateViews);
	}

	/** Puts the views of this state into the view group; called by the controller. */
	void show() {
		mShown = true;
		mDisappearing = false;
		mController.setStateBackground(mBackgroundColor, false);
		for (View v : mStateViews) {
			mController.getViewGroup().addStateView(v);
		}
	}

	/** Takes the views of this state out of the view group; called by the controller. */
	void hide(boolean destroyViews) {
		mShown = false;
		mDisappearing = true;
		for (View v : mStateViews) {
			mController.getViewGroup().removeStateView(v);
			if (destroyViews) {
				destroyRecursive(v);
			}
		}
	}

	private static void destroyRecursive(View view) {
		// an AdapterView's children belong to its adapter
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = vg.getChildCount() - 1; i >= 0; --i) {
				destroyRecursive(vg.getChildAt(i));
			}
			vg.removeAllViews();
		}
	}

	/** Keeps properties of this state class in memory for the running process. */
	public ListenableFuture<Void> savePropertiesTransient(Object properties) {
		return UtilJKVC.getInstance().saveDataTransient(PROPERTIES, this, properties);
	}

	/** @return the properties saved for this state class, null if none */
	public ListenableFuture<Object> loadPropertiesTransient() {
		return UtilJKVC.getInstance().loadDataTransient(PROPERTIES, this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mName + ")";
	}
}
