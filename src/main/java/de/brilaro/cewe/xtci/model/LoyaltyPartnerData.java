/*
 * Carries a customer's membership in one programme as three string attributes: the programme type,
 * the membership id and a pin. All three start null, and this class neither checks nor transforms
 * them.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The customer's membership in a loyalty programme.
 */
@Root(name = "loyaltypartnerdata")
public class LoyaltyPartnerData {

	/**
	 * The programme, by its partner name.
	 */
	@Attribute
	private String type;

	/**
	 * The customer's number within the programme, kept as text.
	 */
	@Attribute
	private String loyaltyId;

	@Attribute
	private String pin;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLoyaltyId() {
		return loyaltyId;
	}

	public void setLoyaltyId(String loyaltyId) {
		this.loyaltyId = loyaltyId;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
