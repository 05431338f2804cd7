package de.brilaro.cewe.xtci.enums;

/**
 * Where an order is entered.
 */
public enum InputSource {
	INTERNET(1),
	KIOSK(2);

	private final int id;

	InputSource(int id) {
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
	public static InputSource fromId(int id) {
		for (InputSource v : values()) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}
}
