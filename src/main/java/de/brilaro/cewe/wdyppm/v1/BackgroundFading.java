package de.brilaro.cewe.wdyppm.v1;

/**
 * How strongly a multicolour background is faded towards white.
 */
public enum BackgroundFading {
	NONE,
	LIGHT,
	MEDIUM,
	STRONG;

	/**
	 * Parses a stored name; null or an unknown name gives null.
	 */
	public static BackgroundFading fromString(String s) {
		if (s == null) {
			return null;
		}
		for (BackgroundFading v : values()) {
			if (v.name().equals(s)) {
				return v;
			}
		}
		return null;
	}
}
