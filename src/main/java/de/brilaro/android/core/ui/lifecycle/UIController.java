package de.brilaro.android.core.ui.lifecycle;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.utils.UtilJKVC;

import std.Features;

/**
 * Shows one user interface state at a time in its activity: switches to new states forward (the
 * left state goes onto the back stack) or backward, goes back through the back stack, hands the
 * back button and the activity's resume and pause to the current state, and saves and restores the
 * back stack with the activity.
 */
public abstract class UIController<A extends AppCompatActivity> {

	public enum FeaturesUIController implements Features.Feature {
		/** a new state pops the fragment back stack of the activity */
		ClearFragmentsBackstackOnNewUIS,
		/** the views of a left state are emptied recursively */
		DestroyRecursivly,
		/** a new state takes the focus away from views in the tool bar */
		FixLeakingFocusViewInToolbar
	}

	/** Told about failures of state switches; returns true if it handled the failure. */
	public interface ErrorHandler {
		boolean onError(Throwable th);
	}

	private static final String KEY_CLASS = "class";
	private static final String KEY_STATE = "state";
	private static final String KEY_STACK = "stack";
	private static final String KEY_CURRENT = "current";

	private final Logger mLogger = LoggerFactory.getLogger(getClass());
	protected final A mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UIToolBar mToolBar;
	private final UIViewGroup mViewGroup;
	private StandardActionbarConfigurator<?> mActionbarConfigurator;
	private AbsUserInterfaceState<?> mCurrentUIS;
	/** what created the current state, kept with it on the back stack */
	private AbsUserInterfaceState.OnSwitchState mCurrentCreator;
	private boolean mGoingForward = true;
	private ErrorHandler mErrorHandler;

	public UIController(A activity) {
		mContext = activity;
		// the states keep their properties there
		UtilJKVC.init(activity.getFilesDir());
		mToolBar = new UIToolBar(activity);
		mViewGroup = new UIViewGroup(activity, this, mToolBar);
		final Integer background = getDefaultBackgroundColor();
		if (background != null) {
			mViewGroup.setBackgroundColor(background);
		}
		if (shouldBeInFullScreen()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		activity.setContentView(mViewGroup);
		// a theme with a window action bar keeps that one
		if (activity.getSupportActionBar() == null) {
			activity.setSupportActionBar(mToolBar);
		}

		activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				final AbsUserInterfaceState<?> state = mCurrentUIS;
				if (state == null || !state.dispatchBackButtonClick()) {
					// nothing to go back to: the activity's own handling (finish)
					setEnabled(false);
					mContext.getOnBackPressedDispatcher().onBackPressed();
					setEnabled(true);
				}
			}
		});
		// configuration changes (e.g. rotation) go to the current state
		final ComponentCallbacks configListener = new ComponentCallbacks() {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				final AbsUserInterfaceState<?> state = mCurrentUIS;
				if (state != null) {
					state.onConfigurationChanged(newConfig);
				}
			}

			@Override
			public void onLowMemory() {
			}
		};
		activity.registerComponentCallbacks(configListener);
		activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
			if (event == Lifecycle.Event.ON_DESTROY) {
				activity.unregisterComponentCallbacks(configListener);
			}
			final AbsUserInterfaceState<?> state = mCurrentUIS;
			if (state == null) {
				return;
			}
			if (event == Lifecycle.Event.ON_RESUME) {
				state.activityOnResume();
			} else if (event == Lifecycle.Event.ON_PAUSE) {
				state.activityOnPause();
			}
		});
	}

	public A getActivity() {
		return mContext;
	}

	public A getContext() {
		return mContext;
	}

	public Resources getResources() {
		return mContext.getResources();
	}

	public String getString(int resId) {
		return mContext.getString(resId);
	}

	public void post(Runnable runnable) {
		mHandler.post(runnable);
	}

	public void postDelayed(Runnable runnable, long delayMillis) {
		mHandler.postDelayed(runnable, delayMillis);
	}

	/** Lays the current state's views out again (e.g. after a bar opened). */
	public void requestLayout() {
		mViewGroup.requestLayout();
	}

	/** Lays the views out again once the running layout pass is over. */
	public void postRequestLayout() {
		post(mViewGroup::requestLayout);
	}

	public int getWidth() {
		return mViewGroup.getWidth();
	}

	public int getHeight() {
		return mViewGroup.getHeight();
	}

	public UIViewGroup getViewGroup() {
		return mViewGroup;
	}

	/** The view the states show in. */
	public UIViewGroup getContentView() {
		return mViewGroup;
	}

	public UIToolBar getToolBar() {
		return mToolBar;
	}

	public StandardActionbarConfigurator<?> getActionbarConfigurator() {
		if (mActionbarConfigurator == null) {
			mActionbarConfigurator = createActionbarConfigurator();
		}
		return mActionbarConfigurator;
	}

	/** Hides the side menu if it shows. */
	public void closeSidemenu() {
		getActionbarConfigurator().closeSidemenu();
	}

	protected StandardActionbarConfigurator<?> createActionbarConfigurator() {
		final StandardActionbarConfigurator<?> configurator = new StandardActionbarConfigurator(this);
		prohibitClickThroughActionMode(configurator);
		return configurator;
	}

	/** While an action mode shows, touches on the tool bar's area do not reach the views below. */
	protected void prohibitClickThroughActionMode(StandardActionbarConfigurator<?> configurator) {
		configurator.setProhibitClickThroughActionMode(true);
	}

	/** @return the background of the states' view group, null for none */
	protected Integer getDefaultBackgroundColor() {
		return 0xffffffff;
	}

	/**
	 * Sets the background behind the states' views: the color, or the default one for null; animate
	 * fades from the current color.
	 */
	void setStateBackground(Integer color, boolean animate) {
		final Integer c = color != null ? color : getDefaultBackgroundColor();
		final int to = c != null ? c : Color.TRANSPARENT;
		final Drawable current = mViewGroup.getBackground();
		final int from = current instanceof ColorDrawable ? ((ColorDrawable) current).getColor() : Color.TRANSPARENT;
		if (!animate || from == to) {
			mViewGroup.setBackgroundColor(to);
			return;
		}
		final ValueAnimator fade = ValueAnimator.ofArgb(from, to);
		fade.addUpdateListener(a -> mViewGroup.setBackgroundColor((Integer) a.getAnimatedValue()));
		fade.start();
	}

	protected boolean shouldBeInFullScreen() {
		return false;
	}

	public boolean isDebug() {
		return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		mErrorHandler = errorHandler;
	}

	/**
	 * A crash, or a state could not be created or switched to: the current state is told, and the
	 * error handler on the main thread.
	 */
	public void onCrash(Thread thread, Throwable thr) {
		mLogger.error("failure in " + thread.getName(), thr);
		final AbsUserInterfaceState<?> state = mCurrentUIS;
		if (state != null) {
			state.onCrash(thread, thr);
		}
		final ErrorHandler handler = mErrorHandler;
		if (handler != null) {
			post(() -> handler.onError(thr));
		}
	}

	/** Called after the current state changed from oldState (null at first) to newState. */
	public void onSetState(Class<? extends AbsUserInterfaceState> oldState, Class<? extends AbsUserInterfaceState> newState) {
		mLogger.debug("state {} -> {}", oldState == null ? null : oldState.getSimpleName(), newState.getSimpleName());
	}

	public AbsUserInterfaceState<?> getCurrentUIS() {
		return mCurrentUIS;
	}

	public Stack<UIViewGroup.StackEntry> getBackStack() {
		return mViewGroup.getBackStack();
	}

	/** @return the class of the state going back leads to, null if none */
	public Class<? extends AbsUserInterfaceState> getLastStateFromHistory() {
		final Stack<UIViewGroup.StackEntry> stack = getBackStack();
		return stack.empty() ? null : stack.peek().getStateClass();
	}

	/** true if the last switch went forward */
	public boolean isGoingForward() {
		return mGoingForward;
	}

	public void setGoingForward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
		setGoing(UIStates.UIDirection.Forward, onSwitchState);
	}

	public void setGoingBackward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
		setGoing(UIStates.UIDirection.Backward, onSwitchState);
	}

	/**
	 * Switches to the state onSwitchState creates, in the main thread after the current work. The
	 * current state may hold the switch back (see AbsUserInterfaceState.releasePriorStateChange).
	 * Forward, the current state goes onto the back stack; backward, the back stack is taken down
	 * to the last entry of the new state's class if it holds one.
	 */
	public void setGoing(UIStates.UIDirection direction, AbsUserInterfaceState.OnSwitchState onSwitchState) {
		mHandler.post(() -> releaseAndRun(() -> switchNow(direction, onSwitchState, true)));
	}

	/**
	 * Like setGoing, but in the main thread the switch happens at once: a switch that waited for a
	 * service in the main thread is then not overtaken by one another thread posted meanwhile.
	 */
	public void setGoingNow(UIStates.UIDirection direction, AbsUserInterfaceState.OnSwitchState onSwitchState) {
		if (Looper.myLooper() == mHandler.getLooper()) {
			releaseAndRun(() -> switchNow(direction, onSwitchState, true));
		} else {
			setGoing(direction, onSwitchState);
		}
	}

	/**
	 * Goes back to the state on top of the back stack, recreated from its saved bundle.
	 *
	 * @return false if the back stack is empty
	 */
	public boolean goBackward() {
		if (getBackStack().empty()) {
			return false;
		}
		mHandler.post(() -> releaseAndRun(() -> {
			if (!getBackStack().empty()) {
				final UIViewGroup.StackEntry entry = getBackStack().pop();
				final AbsUserInterfaceState.OnSwitchState rebuild = () -> recreate(entry);
				final AbsUserInterfaceState<?> before = mCurrentUIS;
				switchNow(UIStates.UIDirection.Backward, rebuild, false);
				// the rebuilt state keeps what created it at first, not a chain of rebuilds
				if (mCurrentCreator == rebuild && entry.getCreator() != null) {
					mCurrentCreator = entry.getCreator();
				}
				// no switch happened (the state could not be made): the entry stays on the back stack
				if (mCurrentUIS == before) {
					getBackStack().push(entry);
				}
			}
		}));
		return true;
	}

	private void releaseAndRun(Runnable switchState) {
		final AbsUserInterfaceState<?> current = mCurrentUIS;
		if (current == null || !current.releasePriorStateChange(switchState)) {
			switchState.run();
		}
	}

	private void switchNow(UIStates.UIDirection direction, AbsUserInterfaceState.OnSwitchState onSwitchState, boolean keepOld) {
		final AbsUserInterfaceState<?> next;
		try {
			// each state sets up its tool bar from scratch (the editor and the cart add to it)
			getActionbarConfigurator().clear();
			next = onSwitchState.switchState();
		} catch (Throwable e) {
			onCrash(Thread.currentThread(), new SwitchingException("creating the next state failed", e));
			return;
		}
		if (next == null || next == mCurrentUIS) {
			return;
		}
		final AbsUserInterfaceState<?> old = mCurrentUIS;
		final Stack<UIViewGroup.StackEntry> stack = getBackStack();
		mGoingForward = direction == UIStates.UIDirection.Forward;
		if (old != null) {
			if (mGoingForward && keepOld && old.isBackStackNode()) {
				stack.push(new UIViewGroup.StackEntry(old.getClass(), old.onSaveInstanceState(), mCurrentCreator));
			}
			old.hide(Features.isActive(FeaturesUIController.DestroyRecursivly));
			old.release();
		}
		if (!mGoingForward && keepOld) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).getStateClass() == next.getClass()) {
					stack.setSize(i);
					break;
				}
			}
		}
		if (Features.isActive(FeaturesUIController.ClearFragmentsBackstackOnNewUIS)) {
			final FragmentManager fm = mContext.getSupportFragmentManager();
			if (!fm.isStateSaved()) {
				fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
		if (Features.isActive(FeaturesUIController.FixLeakingFocusViewInToolbar)) {
			final View focus = mToolBar.findFocus();
			if (focus != null) {
				focus.clearFocus();
			}
		}
		mCurrentUIS = next;
		mCurrentCreator = onSwitchState;
		mContext.setRequestedOrientation(next.getScreenOrientation());
		next.show();
		mViewGroup.requestLayout();
		onSetState(old == null ? null : old.getClass(), next.getClass());
		next.onAppear();
	}

	/**
	 * Creates the state of the entry through its constructor (controller, Bundle), or else through
	 * its constructor (controller) followed by onRestoreInstanceState with the saved state, or else
	 * (a state built from other arguments, e.g. a service or an order) by what created it at first.
	 */
	private AbsUserInterfaceState<?> recreate(UIViewGroup.StackEntry entry) throws Exception {
		Constructor<?> controllerOnly = null;
		try {
			for (Constructor<?> c : entry.getStateClass().getConstructors()) {
				final Class<?>[] params = c.getParameterTypes();
				if (params.length == 2 && params[0].isInstance(this) && params[1] == Bundle.class) {
					return (AbsUserInterfaceState<?>) c.newInstance(this, entry.getState());
				}
				if (params.length == 1 && params[0].isInstance(this)) {
					controllerOnly = c;
				}
			}
			if (controllerOnly != null) {
				final AbsUserInterfaceState<?> state = (AbsUserInterfaceState<?>) controllerOnly.newInstance(this);
				state.onRestoreInstanceState(entry.getState());
				return state;
			}
		} catch (ReflectiveOperationException e) {
			throw new SwitchingException("recreating " + entry.getStateClass().getName() + " failed",
					e.getCause() != null ? e.getCause() : e);
		}
		if (entry.getCreator() != null) {
			return entry.getCreator().switchState();
		}
		throw new SwitchingException(entry.getStateClass().getName() + " has no constructor (controller, Bundle) or (controller)");
	}

	/** @return the back stack and the current state, for {@link #restoreInstanceState} */
	public Parcelable saveInstanceState() {
		final ArrayList<Bundle> stack = new ArrayList<>();
		for (UIViewGroup.StackEntry e : getBackStack()) {
			stack.add(toBundle(e.getStateClass(), e.getState()));
		}
		final Bundle saved = new Bundle();
		saved.putParcelableArrayList(KEY_STACK, stack);
		if (mCurrentUIS != null) {
			saved.putBundle(KEY_CURRENT, toBundle(mCurrentUIS.getClass(), mCurrentUIS.onSaveInstanceState()));
		}
		return saved;
	}

	/** Puts back the back stack saved by {@link #saveInstanceState} and switches to the state that showed. */
	@SuppressWarnings("unchecked")
	public void restoreInstanceState(Parcelable state) {
		final Bundle saved = (Bundle) state;
		saved.setClassLoader(getClass().getClassLoader());
		final Stack<UIViewGroup.StackEntry> stack = getBackStack();
		stack.clear();
		try {
			final ArrayList<Bundle> entries = saved.getParcelableArrayList(KEY_STACK);
			if (entries != null) {
				for (Bundle b : entries) {
					stack.push(fromBundle(b));
				}
			}
			final Bundle current = saved.getBundle(KEY_CURRENT);
			if (current != null) {
				final UIViewGroup.StackEntry entry = fromBundle(current);
				mHandler.post(() -> releaseAndRun(() -> switchNow(UIStates.UIDirection.Forward, () -> recreate(entry), false)));
			}
		} catch (ClassNotFoundException e) {
			stack.clear();
			onCrash(Thread.currentThread(), new SwitchingException("restoring the states failed", e));
		}
	}

	private static Bundle toBundle(Class<?> stateClass, Bundle state) {
		final Bundle b = new Bundle();
		b.putString(KEY_CLASS, stateClass.getName());
		b.putBundle(KEY_STATE, state);
		return b;
	}

	@SuppressWarnings("unchecked")
	private UIViewGroup.StackEntry fromBundle(Bundle b) throws ClassNotFoundException {
		final Class<? extends AbsUserInterfaceState> c = (Class<? extends AbsUserInterfaceState>) Class.forName(b.getString(KEY_CLASS), true, getClass().getClassLoader());
		final Bundle state = b.getBundle(KEY_STATE);
		return new UIViewGroup.StackEntry(c, state != null ? state : new Bundle(), null);
	}
}
