package de.brilaro.cewe.svg_designs.collection;

/**
 * The kind of page a design SVG is for, given by the digit after the design id in its file name
 * (e.g. 491-PCAL30x40-SF0.svg is the cover).
 */
public enum DesignVariant {
	COVER(0),
	NORMAL(1);

	private final int representation;

	DesignVariant(int representation) {
		this.representation = representation;
	}

	public int getRepresentation() {
		return representation;
	}

	public static DesignVariant getByRepresentation(int representation) {
		for (DesignVariant v : values()) {
			if (v.representation == representation) {
				return v;
			}
		}
		throw new IllegalArgumentException("no design variant " + representation);
	}
}
