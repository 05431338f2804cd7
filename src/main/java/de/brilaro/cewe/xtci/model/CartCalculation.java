/*
 * Holds the amounts of a cart calculation as int attributes in cents of the given currency, so
 * 1299 means 12.99. Its root name is "content" because it serves as the content of
 * CartCalculationResponse.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The costs XTCI calculates for order positions, in cents of the currency: articles, shipping, the coupons' discount and the total.
 */
@Root(name = "content")
public class CartCalculation {

	@Attribute
	private String currency;

	@Attribute
	private int articles;

	@Attribute
	private int shipping;

	@Attribute
	private int discount;

	@Attribute
	private int total;

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getArticles() {
		return articles;
	}

	public void setArticles(int articles) {
		this.articles = articles;
	}

	public int getShipping() {
		return shipping;
	}

	public void setShipping(int shipping) {
		this.shipping = shipping;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
