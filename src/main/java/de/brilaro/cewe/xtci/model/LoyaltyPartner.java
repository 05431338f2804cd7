/*
 * Holds a loyalty programme's numeric id and name as attributes; OrderingDetailsResponseContent
 * lists these and returns an empty list when none arrived.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A loyalty programme the shop takes part in.
 */
@Root(name = "loyaltypartner")
public class LoyaltyPartner {

	@Attribute
	private int id;

	@Attribute
	private String name;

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
}
