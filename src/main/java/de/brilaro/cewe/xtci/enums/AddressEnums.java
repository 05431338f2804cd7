package de.brilaro.cewe.xtci.enums;

/**
 * Kinds and states of addresses.
 */
public final class AddressEnums {

	private AddressEnums() {
	}

	public enum Type {
		Billing,
		Shipping
	}

	/**
	 * How far an address is known to be deliverable.
	 */
	public enum Status {
		/**
		 * Confirmed by the address check.
		 */
		Verified,
		/**
		 * Taken as the customer entered it.
		 */
		Trusted
	}
}
