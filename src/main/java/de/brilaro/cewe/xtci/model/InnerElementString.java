/*
 * Boxes one string as the value attribute of a value element; the value starts null, and the
 * one-argument constructor sets it directly.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A text element of an XTCI message.
 */
@Root(name = "value")
public class InnerElementString {

	@Attribute
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public InnerElementString() {
	}

	public InnerElementString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// A missing value prints as an empty string rather than as "null", unlike the number
		// wrappers, which always print a digit.
		return value == null ? "" : value;
	}
}
