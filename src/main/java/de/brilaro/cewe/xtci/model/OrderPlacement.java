package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A placed order: its id as the customer sees it ("customer-lab") and whether it is paid.
 */
@Root(name = "content")
public class OrderPlacement {

	@Attribute
	private String orderId;

	@Attribute
	private boolean paid;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}
}
