package de.brilaro.cewe.wdyppm.v1;

/**
 * The image effects the editor offers. Each is stored in an area as filter settings whose filter
 * id is the effect's name.
 */
public enum EffectType {
	PerfectlyClearDefault,
	PerfectlyClearFixDark,
	PerfectlyClearFixTint;

	public String getFilterId() {
		return name();
	}

	/**
	 * Tells whether the filter with the given id applies the given effect.
	 */
	public static boolean isSameEffect(EffectType type, String filterId) {
		return type != null && type.getFilterId().equals(filterId);
	}
}
