package de.brilaro.cewe.wdyppm.v1;

/**
 * A text area whose markup is made from a structured address.
 */
public interface AreaHtmlWithAddress extends AreaHtml {

	Address getAddress();

	/**
	 * Sets the address and the markup the generator makes for it.
	 */
	void setAddress(Address address, AddressMarkupGenerator mg);

	/**
	 * Sets the address together with its ready markup.
	 */
	default void setAddress(Address address, String markup) {
		setAddress(address, data -> markup);
	}

	boolean isPlaceholderAddress();

	void setPlaceholderAddress(boolean isPlaceholder);
}
