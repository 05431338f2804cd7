package de.brilaro.cewe.xtci.enums;

/**
 * Banks' online transfer schemes.
 */
public enum OnlineTransferMethod {
	IDEAL("IDEAL");

	private final String id;

	OnlineTransferMethod(String id) {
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
	public static OnlineTransferMethod fromId(String id) {
		for (OnlineTransferMethod v : values()) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}
}
