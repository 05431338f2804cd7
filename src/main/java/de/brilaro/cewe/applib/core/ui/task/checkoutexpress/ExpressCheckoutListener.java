package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

/**
 * What the express checkout reports to its screen; all calls come on the main thread.
 */
public interface ExpressCheckoutListener {

	/**
	 * The checkout cannot go on at all.
	 */
	void onCriticalFail(Throwable ex);

	void onStartBackgroundTask();

	/**
	 * A new state of the checkout is ready to be shown.
	 */
	void onCheckoutChanged(ModelExpressCheckout modelExpressCheckout);

	void onStopBackgroundTask();

	/**
	 * Building the checkout failed; it may be tried again with update().
	 */
	void onFailed(Throwable ex);

	/**
	 * XTCI asks for a login the checkout does not have (any more); providedAction is to run once the
	 * login ended.
	 */
	void onNeedLogin(Runnable providedAction);
}
