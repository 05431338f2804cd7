package de.brilaro.html;

/**
 * The units a {@link Length} can be given in; its type number is the ordinal plus one.
 */
public enum Unit {
	POINT,
	PERCENT,
	PIXEL
}
