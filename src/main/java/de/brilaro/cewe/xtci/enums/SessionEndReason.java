package de.brilaro.cewe.xtci.enums;

/**
 * Why an ordering session ended.
 */
public enum SessionEndReason {
	BLANK("BLANK");

	private final String id;

	SessionEndReason(String id) {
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
	public static SessionEndReason fromId(String id) {
		for (SessionEndReason v : values()) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}
}
