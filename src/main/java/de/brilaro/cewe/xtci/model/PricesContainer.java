package de.brilaro.cewe.xtci.model;

/**
 * What has base prices and discount prices (articles and add-ons).
 */
public interface PricesContainer {

	Prices getBasePrices();

	/**
	 * The discount prices, null when there are none.
	 */
	Prices getDiscountPrices();
}
