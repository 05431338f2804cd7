package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

/**
 * The state of the cart's settings and its calculation; the calculation is null when the cart could
 * not be priced.
 */
public class ModelShoppingCart {
	private final CartState mCartState;
	private final CartOrderpartsCalculations mCalculations;

	public ModelShoppingCart(CartState cartState, CartOrderpartsCalculations calculations) {
		mCartState = cartState;
		mCalculations = calculations;
	}

	public CartState getCartState() {
		return mCartState;
	}

	public CartOrderpartsCalculations getCalculations() {
		return mCalculations;
	}
}
