package de.brilaro.cewe.xtci.enums;

/**
 * Groups of articles that are shipped together.
 */
public enum ShippingGroup {
	PHOTOBOOK(1),
	POSTCARD(2),
	ON_SITE(3);

	private final int id;

	ShippingGroup(int id) {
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
	public static ShippingGroup fromId(int id) {
		for (ShippingGroup v : values()) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}
}
