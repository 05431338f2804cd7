package de.brilaro.android.core.geo;

/**
 * A postal address as read from a contact: the postcard address with the postal code named as
 * the contacts name it and the street with its house number as one line.
 */
public class Address extends de.brilaro.cewe.wdyppm.v1.Address {

	public String getPostalCode() {
		return getZip();
	}

	public void setPostalCode(String postalCode) {
		setZip(postalCode);
	}

	/**
	 * The street, house number and its addition as one line (the parts there are).
	 */
	public String getEntireStreet() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[]{getStreet(), getHouseNumber(), getHouseNumberAddition()}) {
			if (part != null && !part.trim().isEmpty()) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part.trim());
			}
		}
		return sb.toString();
	}
}
