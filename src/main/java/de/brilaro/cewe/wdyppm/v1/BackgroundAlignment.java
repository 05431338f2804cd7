package de.brilaro.cewe.wdyppm.v1;

/**
 * Where a background narrower or wider than its plane is placed.
 */
public enum BackgroundAlignment {
	LEFT,
	RIGHT,
	CENTER,
	CENTER2,
	CROP_CENTER_SINGLE_PAGE;

	/**
	 * Parses a stored name; null or an unknown name gives null.
	 */
	public static BackgroundAlignment fromString(String s) {
		if (s == null) {
			return null;
		}
		for (BackgroundAlignment v : values()) {
			if (v.name().equals(s)) {
				return v;
			}
		}
		return null;
	}
}
