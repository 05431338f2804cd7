package de.brilaro.cewe.xtci.enums;

/**
 * Credit card brands.
 */
public enum CreditCard {
	VISA("VISA"),
	MASTER_CARD("MASTER_CARD"),
	MAESTRO("MAESTRO"),
	AMERICAN_EXPRESS("AMERICAN_EXPRESS"),
	DANKORT("DANKORT"),
	CARTE_BLUE("CARTE_BLUE"),
	CARTE_BLUE_NATIONALE("CARTE_BLUE_NATIONALE");

	private final String id;

	CreditCard(String id) {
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
	public static CreditCard fromId(String id) {
		for (CreditCard v : values()) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}
}
