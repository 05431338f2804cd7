package de.brilaro.shoppingcart;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The costs calculated for a cart, kept with the cart they were calculated for.
 */
public class CartOrderpartsCalculations implements Serializable {

	private final Cart mOriginalCart;
	private final EnumMap<CostType, Cost> mCosts;

	public CartOrderpartsCalculations(Cart originalCart, Map<CostType, Cost> costs) {
		mOriginalCart = originalCart;
		mCosts = new EnumMap<>(CostType.class);
		mCosts.putAll(costs);
	}

	public Cart getOriginalCart() {
		return mOriginalCart;
	}

	/**
	 * The cost of the type.
	 *
	 * @throws IllegalArgumentException if the calculation has no such cost
	 */
	public Cost getCost(CostType type) {
		Cost c = mCosts.get(type);
		if (c == null) {
			throw new IllegalArgumentException("no " + type + " cost calculated");
		}
		return c;
	}
}
