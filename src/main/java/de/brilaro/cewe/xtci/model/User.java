/*
 * Bean for a customer account, used both as the user carried by an XTCIRequest and, through the
 * UserResponseContent subclass, as the account in an answer. Personal data, settings and flags are
 * annotated as elements, each held in an inner-element wrapper or a nested type, while
 * acknowledgedPaymentDatas is an attribute held as a plain boolean. Getters return the stored
 * objects as they are, so any element that was never set reads as null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A customer account at XTCI.
 */
@Root(name = "user")
public class User {

	@Element
	private InnerElementString login;

	@Element
	private InnerElementString pwd;

	@Element
	private InnerElementString contactEmail;

	@Element
	private InnerElementString salutation;

	@Element
	private InnerElementString firstname;

	@Element
	private InnerElementString lastname;

	/**
	 * birthdate is kept as text, so its format is whatever the caller or the answer provides;
	 * nothing here parses or checks it.
	 */
	@Element
	private InnerElementString birthdate;

	@Element
	private InnerElementBoolean acceptNewsLetter;

	/**
	 * minimumAgeConfirmed is an int wrapper rather than a boolean wrapper like the other flags, so
	 * callers set and read a number.
	 */
	@Element
	private InnerElementInt minimumAgeConfirmed;

	/**
	 * lastLocationId is text, while StoreLocation carries a numeric locId next to its text id;
	 * this class does not tie the value to either.
	 */
	@Element
	private InnerElementString lastLocationId;

	/**
	 * Addresses and LoyaltyPartnerData are nested element types rather than inner-element
	 * wrappers.
	 */
	@Element
	private Addresses addresses;

	@Element
	private InnerElementBoolean reorderReminder;

	@Element
	private InnerElementBoolean advertisingLock;

	@Element
	private InnerElementBoolean acceptSurvey;

	@Element
	private InnerElementString customerCard;

	@Element
	private LoyaltyPartnerData loyaltyPartnerData;

	/**
	 * A primitive attribute, so it reads false when never set, unlike the element fields, which
	 * stay null.
	 */
	@Attribute
	private boolean acknowledgedPaymentDatas;

	public InnerElementString getLogin() {
		return login;
	}

	public void setLogin(InnerElementString login) {
		this.login = login;
	}

	public InnerElementString getPwd() {
		return pwd;
	}

	public void setPwd(InnerElementString pwd) {
		this.pwd = pwd;
	}

	public InnerElementString getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(InnerElementString contactEmail) {
		this.contactEmail = contactEmail;
	}

	public InnerElementString getSalutation() {
		return salutation;
	}

	public void setSalutation(InnerElementString salutation) {
		this.salutation = salutation;
	}

	public InnerElementString getFirstname() {
		return firstname;
	}

	public void setFirstname(InnerElementString firstname) {
		this.firstname = firstname;
	}

	public InnerElementString getLastname() {
		return lastname;
	}

	public void setLastname(InnerElementString lastname) {
		this.lastname = lastname;
	}

	public InnerElementString getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(InnerElementString birthdate) {
		this.birthdate = birthdate;
	}

	public InnerElementBoolean getAcceptNewsLetter() {
		return acceptNewsLetter;
	}

	public void setAcceptNewsLetter(InnerElementBoolean acceptNewsLetter) {
		this.acceptNewsLetter = acceptNewsLetter;
	}

	public InnerElementInt getMinimumAgeConfirmed() {
		return minimumAgeConfirmed;
	}

	public void setMinimumAgeConfirmed(InnerElementInt minimumAgeConfirmed) {
		this.minimumAgeConfirmed = minimumAgeConfirmed;
	}

	public InnerElementString getLastLocationId() {
		return lastLocationId;
	}

	public void setLastLocationId(InnerElementString lastLocationId) {
		this.lastLocationId = lastLocationId;
	}

	public Addresses getAddresses() {
		return addresses;
	}

	public void setAddresses(Addresses addresses) {
		this.addresses = addresses;
	}

	public InnerElementBoolean getReorderReminder() {
		return reorderReminder;
	}

	public void setReorderReminder(InnerElementBoolean reorderReminder) {
		this.reorderReminder = reorderReminder;
	}

	public InnerElementBoolean getAdvertisingLock() {
		return advertisingLock;
	}

	public void setAdvertisingLock(InnerElementBoolean advertisingLock) {
		this.advertisingLock = advertisingLock;
	}

	public InnerElementBoolean getAcceptSurvey() {
		return acceptSurvey;
	}

	public void setAcceptSurvey(InnerElementBoolean acceptSurvey) {
		this.acceptSurvey = acceptSurvey;
	}

	public InnerElementString getCustomerCard() {
		return customerCard;
	}

	public void setCustomerCard(InnerElementString customerCard) {
		this.customerCard = customerCard;
	}

	public LoyaltyPartnerData getLoyaltyPartnerData() {
		return loyaltyPartnerData;
	}

	public void setLoyaltyPartnerData(LoyaltyPartnerData loyaltyPartnerData) {
		this.loyaltyPartnerData = loyaltyPartnerData;
	}

	/**
	 * True when the customer has stored payment data XTCI keeps.
	 */
	public boolean hasAcknowledgedPaymentDatas() {
		return acknowledgedPaymentDatas;
	}

	/**
	 * Stores the flag as given; it is read back through hasAcknowledgedPaymentDatas, not a
	 * get-prefixed getter.
	 */
	public void setAcknowledgedPaymentDatas(boolean acknowledged) {
		this.acknowledgedPaymentDatas = acknowledged;
	}
}
