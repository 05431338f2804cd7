package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A position of an order: an article, its quantity and its add-ons.
 */
@Root(name = "position")
public class OrderPosition {

	@Attribute
	private int artId;

	@Attribute
	private int quantity;

	@Element
	private OrderPositionParts parts;

	/** The cart order the position was made from (not sent). */
	private transient de.brilaro.shoppingcart.Order wdyOrderPayload;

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

	public OrderPositionParts getParts() {
		return parts;
	}

	public void setParts(OrderPositionParts parts) {
		this.parts = parts;
	}

	public void setWdyOrderPayload(de.brilaro.shoppingcart.Order wdyOrderPayload) {
		this.wdyOrderPayload = wdyOrderPayload;
	}
}
