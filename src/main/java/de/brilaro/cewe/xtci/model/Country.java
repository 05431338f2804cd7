/*
 * Holds one country as two string attributes: id is its ISO code, for example "DE", and name is
 * its display name.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A country XTCI delivers to, by its ISO code.
 */
@Root(name = "country")
public class Country {

	@Attribute
	private String id;

	@Attribute
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
