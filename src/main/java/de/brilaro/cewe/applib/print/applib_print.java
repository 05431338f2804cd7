package de.brilaro.cewe.applib.print;

import android.app.Activity;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;

public class applib_print {

	/**
	 * Called once the app's modules are up: the instant print orders of an earlier run that never
	 * got an access code are dropped (only sticky orders outlive their flow).
	 */
	public static void setup(Activity activity) {
		DfmOrderManager.removeDisposableOrders(activity);
	}
}
