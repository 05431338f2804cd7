package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * One field of an address layout, by its layout field name (see AddressFieldMappings).
 */
@Root(name = "field")
public class Field {

	@Attribute
	private String name;

	@Attribute
	private boolean mandatory;

	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return mandatory;
	}
}
