package de.brilaro.cewe.xtci.enums;

/**
 * The kinds of prices in a price list beside the base price.
 */
public enum DiscountType {
	NONE("NONE"),
	QUANTITY("QUANTITY"),
	QUANTITY_FOR_TRANSFER("QUANTITY_FOR_TRANSFER"),
	INHERITED_FOR_ADDONS("INHERITED_FOR_ADDONS"),
	THRESHOLD_FOR_TRANSFER("THRESHOLD_FOR_TRANSFER"),
	PHOTO_BASE_PRICE("PHOTO_BASE_PRICE"),
	PHOTO_ADDITIONAL_PRICE("PHOTO_ADDITIONAL_PRICE");

	private final String id;

	DiscountType(String id) {
		this.id = id;
	}

	/**
	 * The value XTCI sends for it.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The constant XTCI's value stands for, null for an unknown value.
	 */
	public static DiscountType fromId(String id) {
		for (DiscountType v : values()) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}
}
