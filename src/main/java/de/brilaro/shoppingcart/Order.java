package de.brilaro.shoppingcart;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * An entry of a cart: a project (its content id) ordered a number of times.
 */
@Root(name = "order")
public class Order implements Serializable {

	@Attribute
	private long id;

	@Attribute
	private String contentId;

	@Attribute
	private int count;

	/**
	 * For unmarshalling.
	 */
	Order() {
	}

	Order(long id, String contentId, int count) {
		this.id = id;
		this.contentId = contentId;
		this.count = count;
	}

	/**
	 * The id of the entry in its cart.
	 */
	public long getId() {
		return id;
	}

	/**
	 * The id of the ordered project.
	 */
	public String getContentId() {
		return contentId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
