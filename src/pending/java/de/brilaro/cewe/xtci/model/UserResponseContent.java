package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A customer account as XTCI answers it, with its settings.
 */
@Root(name = "content")
public class UserResponseContent extends User {

	@Element
	private InnerElementBoolean reorderReminder;

	@Element
	private InnerElementBoolean advertisingLock;

	@Element
	private InnerElementBoolean acceptSurvey;

	@Element
	private InnerElementBoolean defaultingUser;

	@Attribute
	private boolean acknowledgedPaymentDatas;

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

	public InnerElementBoolean getDefaultingUser() {
		return defaultingUser;
	}

	public void setDefaultingUser(InnerElementBoolean defaultingUser) {
		this.defaultingUser = defaultingUser;
	}

	/**
	 * True when the customer has stored payment data XTCI keeps.
	 */
	public boolean hasAcknowledgedPaymentDatas() {
		return acknowledgedPaymentDatas;
	}
}
