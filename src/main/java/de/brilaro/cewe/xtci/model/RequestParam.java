/*
 * Holds one name and value pair of strings as attributes of a param element. The two-argument
 * constructor sets both at once, and the empty one leaves both null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A named value of a request.
 */
@Root(name = "param")
public class RequestParam {

	@Attribute
	private String name;

	@Attribute
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public RequestParam() {
	}

	public RequestParam(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
