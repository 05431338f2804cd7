package de.brilaro.cewe.wdyppm.v1;

/**
 * The colours of the shimmering gradient that shows a refinement on screen.
 */
public final class RefinementColors {

	private static final int[] GOLD = {0xFFB8860B, 0xFFFFE9A0, 0xFFD4AF37, 0xFFFFF5CC, 0xFFB8860B};
	private static final int[] SILVER = {0xFF8C8C8C, 0xFFF2F2F2, 0xFFBFBFBF, 0xFFFFFFFF, 0xFF8C8C8C};
	private static final int[] ROSE = {0xFFB76E79, 0xFFF7D4D2, 0xFFE0A9A5, 0xFFFCE8E6, 0xFFB76E79};
	private static final int[] CLEAR = {0x00FFFFFF, 0x80FFFFFF, 0x20FFFFFF, 0xA0FFFFFF, 0x00FFFFFF};
	private static final int[] NONE = {0x00000000, 0x00000000};

	private RefinementColors() {
	}

	/**
	 * A fresh array of the gradient's colours (ARGB); transparent for {@link RefinementType#NONE}.
	 */
	public static int[] getRefinementColors(RefinementType type) {
		switch (type) {
			case GOLD_FOIL:
				return GOLD.clone();
			case SILVER_FOIL:
				return SILVER.clone();
			case ROSE_FOIL:
				return ROSE.clone();
			case DIGITAL_EMBOSSING:
				return CLEAR.clone();
			default:
				return NONE.clone();
		}
	}
}
