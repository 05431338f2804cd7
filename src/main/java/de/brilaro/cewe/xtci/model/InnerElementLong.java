/*
 * Boxes one long as the value attribute of a value element, so it can hold numbers beyond the int
 * range; it is 0 until set, and toString prints the plain digits.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A long number element of an XTCI message.
 */
@Root(name = "value")
public class InnerElementLong {

	@Attribute
	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public InnerElementLong() {
	}

	public InnerElementLong(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
