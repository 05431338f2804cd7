/*
 * Holds one add-on as read from or written to XML: the @Attribute fields are its identity and
 * naming, and the @Element fields nest the linked articles, the base and discount price lists and
 * the forms it comes in. It implements PricesContainer, as Article does, so price code can handle
 * both through that interface.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * An add-on of articles (refinement, video, extra pages), with its prices.
 */
@Root(name = "addon")
public class AddOn implements PricesContainer {

	@Attribute
	private int id;

	@Attribute
	private String name;

	@Attribute
	private String editorName;

	@Attribute
	private String productClass;

	@Element
	private LinkedArticles linkedArticles;

	@Element
	private Prices basePrices;

	@Element
	private Prices discountPrices;

	/**
	 * Unlike the other fields, forms has a getter but no setter here.
	 */
	@Element
	private Forms forms;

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

	public String getEditorName() {
		return editorName;
	}

	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}

	public String getProductClass() {
		return productClass;
	}

	public void setProductClass(String productClass) {
		this.productClass = productClass;
	}

	public LinkedArticles getLinkedArticles() {
		return linkedArticles;
	}

	public void setLinkedArticles(LinkedArticles linkedArticles) {
		this.linkedArticles = linkedArticles;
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

	public Forms getForms() {
		return forms;
	}
}
