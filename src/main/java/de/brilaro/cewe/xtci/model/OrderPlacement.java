package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A placed order: its id as the customer sees it ("customer-lab"), whether it is paid and, for an
 * order made at a store (on site), the access code it is picked up with there.
 */
@Root(name = "content")
public class OrderPlacement {

	@Attribute
	private String orderId;

	@Attribute
	private boolean paid;

	@Attribute
	private String accessCode;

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

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}
}
