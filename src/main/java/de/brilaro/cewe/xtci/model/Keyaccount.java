/*
 * Keeps a key account's numeric id, full name and short name as three attributes of a keyaccount
 * element; it is a plain data holder with getters and setters.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A partner (key account) of the shop.
 */
@Root(name = "keyaccount")
public class Keyaccount {

	/**
	 * Primitive, so an unset id reads 0 rather than null.
	 */
	@Attribute
	private int id;

	@Attribute
	private String name;

	@Attribute
	private String shortName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
}
