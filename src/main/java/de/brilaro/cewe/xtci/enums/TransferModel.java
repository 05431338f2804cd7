package de.brilaro.cewe.xtci.enums;

/**
 * How articles and prices are handed over in a price list.
 */
public enum TransferModel {
	STATIC(1);

	private final int id;

	TransferModel(int id) {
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
	public static TransferModel fromId(int id) {
		for (TransferModel v : values()) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}
}
