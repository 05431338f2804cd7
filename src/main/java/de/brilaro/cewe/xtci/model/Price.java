/*
 * Describes one price row as attributes; Prices.getPrice picks a row by matching input source and
 * delivery type. The price and the two transfer prices are Integer, so an absent value stays null,
 * and getPrice turns a null price into 0 while getPriceNullable keeps the null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A price in cents of an article or add-on, for a quantity, delivery type and input source. Discount prices have a type.
 */
@Root(name = "price")
public class Price {

	@Attribute
	private String type;

	@Attribute
	private int quantity;

	/**
	 * Boxed so that a missing price can be told apart from a price of 0: null gives 0 from
	 * getPrice, and 1299 gives 1299.
	 */
	@Attribute
	private Integer price;

	@Attribute
	private int deliveryType;

	@Attribute
	private int inputSource;

	@Attribute
	private Integer transferBasePrice;

	@Attribute
	private Integer transferUnitPrice;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	public int getInputSource() {
		return inputSource;
	}

	public void setInputSource(int inputSource) {
		this.inputSource = inputSource;
	}

	public Integer getTransferBasePrice() {
		return transferBasePrice;
	}

	public void setTransferBasePrice(Integer transferBasePrice) {
		this.transferBasePrice = transferBasePrice;
	}

	public Integer getTransferUnitPrice() {
		return transferUnitPrice;
	}

	public void setTransferUnitPrice(Integer transferUnitPrice) {
		this.transferUnitPrice = transferUnitPrice;
	}

	/**
	 * The price in cents; 0 when none is given.
	 */
	public int getPrice() {
		return price == null ? 0 : price;
	}

	/**
	 * Gives null when no price was sent, for callers that must not treat a missing price as free.
	 */
	public Integer getPriceNullable() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}
}
