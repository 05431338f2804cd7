package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

/**
 * The FutureManager of a screen component: progress and error dialogs as the
 * {@link DefaultFutureManager} shows them, in the component's context.
 */
public class ComponentFutureManager implements FutureManager {
	private final UIController mController;
	private final Context mContext;

	public ComponentFutureManager(UIController controller) {
		this(controller, null);
	}

	/**
	 * @param context where the dialogs show; null: the controller's activity
	 */
	public ComponentFutureManager(UIController controller, Context context) {
		mController = controller;
		mContext = context;
	}

	@Override
	public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
		return DefaultFutureManager.getInstance(mContext != null ? mContext : mController.getContext()).prepare(future);
	}
}
