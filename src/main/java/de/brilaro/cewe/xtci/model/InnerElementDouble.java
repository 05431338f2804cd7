/*
 * Boxes one double as the value attribute of a value element. The empty constructor leaves it at
 * 0.0, and toString uses String.valueOf, so 2.5 prints as "2.5".
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A decimal element of an XTCI message.
 */
@Root(name = "value")
public class InnerElementDouble {

	@Attribute
	private double value;

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public InnerElementDouble() {
	}

	public InnerElementDouble(double value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
