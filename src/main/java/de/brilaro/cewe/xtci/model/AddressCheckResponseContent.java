package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The checked addresses; an address failing the check carries its error.
 */
@Root(name = "content")
public class AddressCheckResponseContent {

	@Element
	private Addresses addresses;

	public Addresses getAddresses() {
		return addresses;
	}

	public void setAddresses(Addresses addresses) {
		this.addresses = addresses;
	}
}
