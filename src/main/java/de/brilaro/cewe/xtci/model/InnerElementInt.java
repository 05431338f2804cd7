/*
 * Boxes one int as the value attribute of a value element. The empty constructor leaves it at 0,
 * and toString uses String.valueOf, so 42 prints as "42".
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A number element of an XTCI message.
 */
@Root(name = "value")
public class InnerElementInt {

	@Attribute
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public InnerElementInt() {
	}

	public InnerElementInt(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
