package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A price for handing over an order (e.g. at a store): model 1 is one fixed price, model 2 a base price plus a price per unit.
 */
@Root(name = "transfer")
public class Transfer implements PricesContainer {

	@Attribute
	private String name;

	@Attribute
	private int group;

	@Attribute
	private int model;

	@Element
	private Prices basePrices;

	@Element
	private Prices discountPrices;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	@Override
	public Prices getBasePrices() {
		return basePrices;
	}

	public void setBasePrices(Prices basePrices) {
		this.basePrices = basePrices;
	}

	@Override
	public Prices getDiscountPrices() {
		return discountPrices;
	}

	public void setDiscountPrices(Prices discountPrices) {
		this.discountPrices = discountPrices;
	}
}
