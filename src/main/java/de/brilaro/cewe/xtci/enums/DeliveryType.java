package de.brilaro.cewe.xtci.enums;

/**
 * How an order reaches the customer.
 */
public enum DeliveryType {
	MAIL_ORDER(1),
	POINT_OF_SALES(2),
	ON_SITE(3);

	private final int id;

	DeliveryType(int id) {
		this.id = id;
	}

	/**
	 * The value XTCI sends for it.
	 */
	public int getId() {
		return id;
	}

	/**
	 * The constant XTCI's value stands for, null for an unknown value.
	 */
	public static DeliveryType fromId(int id) {
		for (DeliveryType v : values()) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}
}
