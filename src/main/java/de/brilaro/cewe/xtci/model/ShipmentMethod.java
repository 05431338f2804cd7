/*
 * Describes one shipment method by id and name, plus an optional extra field given by a key, a
 * pattern and a required flag, and a list of excluded entries. Every field is independent, and the
 * class checks none of them against the others.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A way of shipping an order, with an optional extra field the customer fills in.
 */
@Root(name = "shipmentmethod")
public class ShipmentMethod {

	@Attribute
	private String id;

	@Attribute
	private String name;

	@Attribute
	private String additionalFieldKey;

	@Attribute
	private String additionalFieldPattern;

	/**
	 * An int rather than a boolean, so its meaning comes from the number sent; it reads 0 until
	 * set.
	 */
	@Attribute
	private int additionalFieldRequired;

	/**
	 * Each entry is written as an excluded element; the list stays null until set and is returned
	 * as held, without being copied.
	 */
	@ElementList(entry = "excluded")
	private List<ShipmentMethodExcluded> excludeds;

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

	public String getAdditionalFieldKey() {
		return additionalFieldKey;
	}

	public void setAdditionalFieldKey(String additionalFieldKey) {
		this.additionalFieldKey = additionalFieldKey;
	}

	public String getAdditionalFieldPattern() {
		return additionalFieldPattern;
	}

	public void setAdditionalFieldPattern(String additionalFieldPattern) {
		this.additionalFieldPattern = additionalFieldPattern;
	}

	public int getAdditionalFieldRequired() {
		return additionalFieldRequired;
	}

	public void setAdditionalFieldRequired(int additionalFieldRequired) {
		this.additionalFieldRequired = additionalFieldRequired;
	}

	public List<ShipmentMethodExcluded> getExcludeds() {
		return excludeds;
	}

	public void setExcludeds(List<ShipmentMethodExcluded> excludeds) {
		this.excludeds = excludeds;
	}
}
