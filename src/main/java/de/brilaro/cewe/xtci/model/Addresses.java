/*
 * Wraps the list of address elements so it can be nested as one element, as in an address-check
 * answer.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of addresses.
 */
@Root(name = "addresses")
public class Addresses {

	@ElementList(entry = "address")
	private List<Address> addresses;

	public List<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}
}
