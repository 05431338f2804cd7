/*
 * Holds one article of the price list, mapped to XML through its annotations. The query methods
 * filter its discount prices by type and quantity and pick the cheapest base price. Each of them
 * returns an empty list or null when the price lists are absent, so callers don't have to check
 * for null first.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.ArrayList;
import java.util.List;

/**
 * An article of the price list: its kind, size, page range and prices.
 */
@Root(name = "article")
public class Article implements PricesContainer {

	@Attribute
	private int id;

	@Attribute
	private String type;

	@Attribute
	private int group;

	@Attribute
	private String name;

	@Attribute
	private String editorName;

	@Element
	private Size size;

	@Attribute
	private int minPages;

	@Attribute
	private int maxPages;

	/**
	 * An Integer, unlike minPages and maxPages, so a missing step stays null rather than 0.
	 */
	@Attribute
	private Integer pageStep;

	@Element
	private Prices basePrices;

	@Element
	private Prices discountPrices;

	@Attribute
	private String cover;

	@Element
	private ShippingTimes shippingTimes;

	@Element(name = "ordertxt")
	private ArticleOrderTxtLines orderTxtLines;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEditorName() {
		return editorName;
	}

	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public int getMinPages() {
		return minPages;
	}

	public void setMinPages(int minPages) {
		this.minPages = minPages;
	}

	public int getMaxPages() {
		return maxPages;
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public Integer getPageStep() {
		return pageStep;
	}

	public void setPageStep(Integer pageStep) {
		this.pageStep = pageStep;
	}

	public Prices getBasePrices() {
		return basePrices;
	}

	public void setBasePrices(Prices basePrices) {
		this.basePrices = basePrices;
	}

	public Prices getDiscountPrices() {
		return discountPrices;
	}

	public void setDiscountPrices(Prices discountPrices) {
		this.discountPrices = discountPrices;
	}

	/**
	 * The discount prices of the type.
	 */
	public List<Price> getDiscountPricesOfType(String type) {
		// A null quantity turns off the quantity filter in the two-argument overload, so all
		// prices of the type are returned.
		return getDiscountPricesOfType(type, null);
	}

	/**
	 * The discount prices of the type, for the quantity when one is given.
	 */
	public List<Price> getDiscountPricesOfType(String type, Integer quantity) {
		// The result is always a new list, so callers may change it; it is empty when there are no
		// discount prices or none match.
		List<Price> ret = new ArrayList<>();
		if (discountPrices == null || discountPrices.getPrices() == null) {
			return ret;
		}
		for (Price p : discountPrices.getPrices()) {
			// type.equals is called on the argument, so type must not be null; a price whose type
			// is null never matches.
			if (type.equals(p.getType()) && (quantity == null || p.getQuantity() == quantity)) {
				ret.add(p);
			}
		}
		return ret;
	}

	/**
	 * The discount prices that start at the quantity.
	 */
	public List<Price> getDiscountPricesWithMinQuantity(int quantity) {
		// Only an exact quantity match counts: with discount prices at quantities 1, 10 and 50,
		// asking for 10 returns just the price at 10, not the one at 50.
		List<Price> ret = new ArrayList<>();
		if (discountPrices == null || discountPrices.getPrices() == null) {
			return ret;
		}
		for (Price p : discountPrices.getPrices()) {
			if (p.getQuantity() == quantity) {
				ret.add(p);
			}
		}
		return ret;
	}

	/**
	 * The cheapest base price, null without base prices.
	 */
	public Price getBaseMinPriceNullable() {
		Price min = null;
		if (basePrices != null && basePrices.getPrices() != null) {
			for (Price p : basePrices.getPrices()) {
				// Prices whose getPriceNullable is null are skipped. The strict < keeps the first
				// of equal prices: for 500, 300, 300 the first 300 wins.
				if (p.getPriceNullable() != null && (min == null || p.getPrice() < min.getPrice())) {
					min = p;
				}
			}
		}
		return min;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public ShippingTimes getShippingTimes() {
		return shippingTimes;
	}

	public void setShippingTimes(ShippingTimes shippingTimes) {
		this.shippingTimes = shippingTimes;
	}

	/**
	 * The article's order text lines (e.g. "TYPE=..."), null when none are given.
	 */
	public ArticleOrderTxtLines getOrderTxtLines() {
		return orderTxtLines;
	}

	public void setOrderTxtLines(ArticleOrderTxtLines orderTxtLines) {
		this.orderTxtLines = orderTxtLines;
	}
}
