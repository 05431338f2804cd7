package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A customer (loyalty) card the shop takes; the customer enters its number at checkout.
 */
@Root(name = "customercard")
public class CustomerCard {

	@Element
	private InnerElementInt id;

	@Element
	private InnerElementString name;

	public InnerElementInt getId() {
		return id;
	}

	public InnerElementString getName() {
		return name;
	}
}
