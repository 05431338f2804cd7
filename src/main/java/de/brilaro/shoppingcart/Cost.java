/*
 * Pairs a gross and a net Money amount, both fixed in final fields when the object is created.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

import java.io.Serializable;

/**
 * An amount with and without VAT.
 */
public class Cost implements Serializable {

	private final Money mGross;
	private final Money mNet;

	public Cost(Money gross, Money net) {
		mGross = gross;
		mNet = net;
	}

	public Money getGross() {
		return mGross;
	}

	public Money getNet() {
		return mNet;
	}
}
