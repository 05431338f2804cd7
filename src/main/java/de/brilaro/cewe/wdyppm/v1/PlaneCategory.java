package de.brilaro.cewe.wdyppm.v1;

/**
 * Categories of a {@link PlaneType}: which part of a group it covers and which border it marks.
 */
public enum PlaneCategory {
	/**
	 * The outer border including the bleed, cut off in production.
	 */
	BLEED,
	/**
	 * The border where the product is cut.
	 */
	CUT,
	/**
	 * The inner border that content should keep to.
	 */
	SAFE,
	/**
	 * The plane covers the whole group.
	 */
	FULL,
	LEFT,
	RIGHT,
	SPINE
}
