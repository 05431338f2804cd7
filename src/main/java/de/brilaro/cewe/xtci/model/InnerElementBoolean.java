/*
 * Boxes one boolean as the value attribute of a value element, so a message can carry it as a
 * child element; it is false until set, and toString gives "true" or "false".
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A yes/no element of an XTCI message.
 */
@Root(name = "value")
public class InnerElementBoolean {

	@Attribute
	private boolean value;

	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public InnerElementBoolean() {
	}

	public InnerElementBoolean(boolean value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
