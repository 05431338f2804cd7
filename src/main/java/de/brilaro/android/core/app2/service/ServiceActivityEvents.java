package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.Intent;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.ServiceDSL;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands the events of one activity (new intents, pauses, permission results) to the callbacks
 * registered by services; the activity dispatches them. Its service container (the application's,
 * where the application holds one) exports this and the activity to the activity's modules.
 */
public class ServiceActivityEvents<T extends Activity> {
	private static final AtomicInteger sNextRequestId = new AtomicInteger(1);

	private final T mActivity;
	private final CopyOnWriteArrayList<ActivityEventCallback<T>> mCallbacks = new CopyOnWriteArrayList<>();
	private final ServiceContainer mServiceContainer;
	/**
	 * Whether the activity was last resumed (true) or paused (false); null before either.
	 */
	private volatile Boolean mResumed;

	public interface ActivityEventCallback<T extends Activity> {
		void onActivityNewIntent(T activity, Intent intent);

		void onActivityPause(T activity);

		void onActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

		/**
		 * The activity was resumed; a callback registered later is told the last resume or pause at once.
		 */
		default void onBufferedResume(Activity activity) {
		}

		default void onBufferedPause(Activity activity) {
		}
	}

	/**
	 * Implement only the events you need.
	 */
	public static abstract class AbsActivityEventCallback<T extends Activity> implements ActivityEventCallback<T> {
		@Override
		public void onActivityNewIntent(T activity, Intent intent) {
		}

		@Override
		public void onActivityPause(T activity) {
		}

		@Override
		public void onActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		}
	}

	public ServiceActivityEvents(T activity) {
		mActivity = activity;
		// the activity's modules join the application's container, next to the app's modules
		mServiceContainer = activity.getApplication() instanceof ServiceContainerHolder ? ((ServiceContainerHolder) activity.getApplication()).getServiceContainer() : new ServiceContainer();
		mServiceContainer.declare(new ServiceDSL.Module() {
			ServiceDSL.export<ServiceActivityEvents> events = () -> ServiceActivityEvents.this;
			ServiceDSL.export<Activity> exportActivity = () -> mActivity;
		});
	}

	public ServiceContainer getServiceContainer() {
		return mServiceContainer;
	}

	public T getActivity() {
		return mActivity;
	}

	/**
	 * A request code not used before in this process; request codes of activity results and
	 * permissions must fit into 16 bits.
	 */
	public static int generateNextRequestId() {
		return sNextRequestId.getAndUpdate(i -> i >= 0xffff ? 1 : i + 1);
	}

	public void register(ActivityEventCallback<T> callback) {
		mCallbacks.add(callback);
		Boolean resumed = mResumed;
		if (resumed != null) {
			if (resumed) {
				callback.onBufferedResume(mActivity);
			} else {
				callback.onBufferedPause(mActivity);
			}
		}
	}

	public void unregister(ActivityEventCallback<T> callback) {
		mCallbacks.remove(callback);
	}

	public void dispatchNewIntent(Intent intent) {
		for (ActivityEventCallback<T> c : mCallbacks) {
			c.onActivityNewIntent(mActivity, intent);
		}
	}

	public void dispatchResume() {
		mResumed = true;
		for (ActivityEventCallback<T> c : mCallbacks) {
			c.onBufferedResume(mActivity);
		}
	}

	public void dispatchPause() {
		mResumed = false;
		for (ActivityEventCallback<T> c : mCallbacks) {
			c.onActivityPause(mActivity);
			c.onBufferedPause(mActivity);
		}
	}

	/**
	 * Ends the app: the activity and all below it in its task finish.
	 */
	public void endApplication() {
		mActivity.finishAffinity();
	}

	public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (ActivityEventCallback<T> c : mCallbacks) {
			c.onActivityRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
		}
	}
}
