package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

public interface CartStateCallback {
	/**
	 * The cart holds no (loadable) project any more.
	 */
	void onCartEmpty();
}
