package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A condition under which a shipment method is not offered, e.g. group = 3.
 */
@Root(name = "excluded")
public class ShipmentMethodExcluded {

	@Attribute
	private String name;

	@Attribute
	private int value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
