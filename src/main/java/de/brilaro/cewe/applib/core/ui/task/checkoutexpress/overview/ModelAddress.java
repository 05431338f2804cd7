package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.Address;

/**
 * A billing or shipping address of the customer; null when none is stored.
 */
public class ModelAddress {
	private final Address mAddress;

	public ModelAddress(Address address) {
		mAddress = address;
	}

	public Address getAddress() {
		return mAddress;
	}
}
