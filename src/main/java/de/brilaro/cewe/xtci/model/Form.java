package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * One form of an add-on, by its value (e.g. "gold").
 */
@Root(name = "form")
public class Form {

	@Attribute
	private String value;

	public String getValue() {
		return value;
	}
}
