/*
 * Holds one add-on of an order position as two int attributes, the article id and its quantity;
 * both read 0 until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * An add-on of an order position with its quantity.
 */
@Root(name = "part")
public class OrderPositionPart {

	@Attribute
	private int artId;

	@Attribute
	private int quantity;

	public int getArtId() {
		return artId;
	}

	public void setArtId(int artId) {
		this.artId = artId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
