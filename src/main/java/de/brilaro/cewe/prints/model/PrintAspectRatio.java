package de.brilaro.cewe.prints.model;

/**
 * How a photo fills its print: CLASSIC crops it to the print format's aspect ratio, ORIGINAL keeps
 * the photo's own aspect ratio on the print.
 */
public enum PrintAspectRatio {
	CLASSIC,
	ORIGINAL
}
