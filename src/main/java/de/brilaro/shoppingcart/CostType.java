package de.brilaro.shoppingcart;

/**
 * The costs a cart calculation tells.
 */
public enum CostType {
	/**
	 * Everything the customer pays.
	 */
	TOTAL,
	/**
	 * The shipping part of the total.
	 */
	SHIPPING,
	/**
	 * What the coupons take off the total.
	 */
	DISCOUNT
}
