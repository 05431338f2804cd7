package de.brilaro.cewe.xtci.enums;

/**
 * How a mail order is shipped.
 */
public enum ShipmentMethod {
	STANDARD_DELIVERY(1);

	private final int id;

	ShipmentMethod(int id) {
		this.id = id;
	}

	/**
	 * The value XTCI sends for it.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Whether the method delivers to a pickup point chosen in the store finder (standard
	 * delivery goes to the customer's address).
	 */
	public boolean arePickupPointsAvailable() {
		return this != STANDARD_DELIVERY;
	}

	/**
	 * The constant XTCI's value stands for, null for an unknown value.
	 */
	public static ShipmentMethod fromId(int id) {
		for (ShipmentMethod v : values()) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}
}
