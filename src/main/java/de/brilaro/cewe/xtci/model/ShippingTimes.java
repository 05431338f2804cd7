/*
 * Wraps the ShippingTime entries, one per shippingTime entry, in a shippingTimes element, and
 * hands the list out as stored.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * How long an article takes to arrive, per delivery type.
 */
@Root(name = "shippingTimes")
public class ShippingTimes {

	@ElementList(entry = "shippingTime")
	private List<ShippingTime> shippingTimes;

	/**
	 * Returns the list itself, not a copy, and null until it is set or read.
	 */
	public List<ShippingTime> getShippingTimes() {
		return shippingTimes;
	}

	public void setShippingTimes(List<ShippingTime> shippingTimes) {
		this.shippingTimes = shippingTimes;
	}
}
