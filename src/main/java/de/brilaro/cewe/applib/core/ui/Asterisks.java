package de.brilaro.cewe.applib.core.ui;

/**
 * How many asterisks mark a price, each level pointing to its own footnote of the price disclaimer.
 */
public enum Asterisks {
	LEVEL_NONE,
	LEVEL_ONE,
	LEVEL_TWO,
	LEVEL_THREE,
	LEVEL_FOUR
}
