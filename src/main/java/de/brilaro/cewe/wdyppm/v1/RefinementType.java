package de.brilaro.cewe.wdyppm.v1;

import java.util.Locale;

/**
 * The refinement of a product's cover text or clipart.
 */
public enum RefinementType {
	NONE,
	GOLD_FOIL,
	SILVER_FOIL,
	ROSE_FOIL,
	DIGITAL_EMBOSSING;

	/**
	 * The short names the article data uses for the same refinements.
	 */
	public static final RefinementType GOLD = GOLD_FOIL;
	public static final RefinementType SILVER = SILVER_FOIL;
	public static final RefinementType ROSE = ROSE_FOIL;
	public static final RefinementType CLEAR = DIGITAL_EMBOSSING;

	/**
	 * Parses a refinement by its name or its short name, ignoring case ("gold", "GOLD_FOIL");
	 * null, empty or unknown text gives {@link #NONE}.
	 */
	public static RefinementType fromString(String s) {
		if (s == null) {
			return NONE;
		}
		String n = s.trim().toUpperCase(Locale.ROOT);
		switch (n) {
			case "GOLD":
				return GOLD;
			case "SILVER":
				return SILVER;
			case "ROSE":
				return ROSE;
			case "CLEAR":
				return CLEAR;
		}
		for (RefinementType t : values()) {
			if (t.name().equals(n)) {
				return t;
			}
		}
		return NONE;
	}
}
