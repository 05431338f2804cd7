package de.brilaro.cewe.wdyppm.v1;

/**
 * Categories of a {@link SubGroupId}.
 */
public enum SubGroupCategory {
	/**
	 * The areas of the sub group are selected and edited by the user.
	 */
	EDITABLE
}
