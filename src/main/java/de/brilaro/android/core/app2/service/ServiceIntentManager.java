package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The intents an activity receives while it runs (deep links, returns from other apps), handed
 * to the listeners registered for them; the first listener that handles an intent consumes it.
 */
public class ServiceIntentManager {

	/**
	 * Answers whether it handled the intent.
	 */
	public interface IntentListener {
		boolean onIntent(Intent intent);
	}

	private final CopyOnWriteArrayList<IntentListener> mListeners = new CopyOnWriteArrayList<>();

	public <T extends Activity> ServiceIntentManager(ServiceActivityEvents<T> events) {
		events.register(new ServiceActivityEvents.AbsActivityEventCallback<T>() {
			@Override
			public void onActivityNewIntent(T activity, Intent intent) {
				dispatch(intent);
			}
		});
	}

	public void register(IntentListener listener) {
		mListeners.add(listener);
	}

	public void unregister(IntentListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Hands the intent to the listeners; answers whether one handled it.
	 */
	public boolean dispatch(Intent intent) {
		for (IntentListener l : mListeners) {
			if (l.onIntent(intent)) {
				return true;
			}
		}
		return false;
	}
}
