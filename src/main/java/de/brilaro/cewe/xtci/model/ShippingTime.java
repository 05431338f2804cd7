package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The days (e.g. "2-4") an article takes to arrive by a delivery type (its XTCI id), express (1)
 * or not (0).
 */
@Root(name = "shippingTime")
public class ShippingTime {

	@Attribute
	private int deliveryType;

	@Attribute
	private int express;

	@Attribute
	private String days;

	public int getDeliveryType() {
		return deliveryType;
	}

	public int getExpress() {
		return express;
	}

	public String getDays() {
		return days;
	}
}
