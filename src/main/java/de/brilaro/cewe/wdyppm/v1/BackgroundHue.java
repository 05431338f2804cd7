package de.brilaro.cewe.wdyppm.v1;

/**
 * The hue a multicolour background is tinted with.
 */
public enum BackgroundHue {
	RED,
	ORANGE,
	YELLOW,
	GREEN,
	CYAN,
	BLUE,
	VIOLET,
	MAGENTA;

	/**
	 * Parses a stored name; null or an unknown name gives null.
	 */
	public static BackgroundHue fromString(String s) {
		if (s == null) {
			return null;
		}
		for (BackgroundHue v : values()) {
			if (v.name().equals(s)) {
				return v;
			}
		}
		return null;
	}
}
