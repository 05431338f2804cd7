/*
 * Wraps the order-status flag as a nested InnerElementBoolean element, which stays null until set,
 * so callers must check it before reading its value.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The push events the customer receives.
 */
@Root(name = "content")
public class PusheventsResponseContent {

	@Element
	private InnerElementBoolean orderStatus;

	public InnerElementBoolean getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(InnerElementBoolean orderStatus) {
		this.orderStatus = orderStatus;
	}
}
