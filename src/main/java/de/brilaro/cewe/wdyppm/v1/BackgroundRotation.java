package de.brilaro.cewe.wdyppm.v1;

/**
 * The rotation of a background image in quarter turns.
 */
public enum BackgroundRotation {
	ROTATE_0,
	ROTATE_90,
	ROTATE_180,
	ROTATE_270;

	/**
	 * The rotation in degrees (0, 90, 180 or 270).
	 */
	public int getDegree() {
		return ordinal() * 90;
	}

	/**
	 * Parses a stored name; null or an unknown name gives null.
	 */
	public static BackgroundRotation fromString(String s) {
		if (s == null) {
			return null;
		}
		for (BackgroundRotation v : values()) {
			if (v.name().equals(s)) {
				return v;
			}
		}
		return null;
	}
}
