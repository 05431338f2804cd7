package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.xtci.enums.DeliveryType;

public class UtilCheckout {

	/**
	 * A DFM cart holds the prints of a store order (picked up on site).
	 */
	public static boolean isDfmCart(CartState state) {
		return state.getSettings().getDeliveryType() == DeliveryType.ON_SITE;
	}
}
