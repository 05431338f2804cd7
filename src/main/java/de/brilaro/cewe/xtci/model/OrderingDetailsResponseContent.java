/*
 * Carries everything the shop offers a client in one content element: nested country, language,
 * article-group, coupon, password and strategy elements, two scalar attributes, four lists and a
 * customer card. The list getters turn a missing list into an empty one, while the other getters
 * may return null. equalsInImportantAspects reduces countries, languages and article groups to
 * their id lists through three static helpers and compares those in order, ignoring every other
 * field.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.Collections;
import java.util.List;

/**
 * What the shop offers a client: countries, languages, article groups, coupons, password policy, push and login strategies,
 * and the ways to pay (payment methods, credit cards, online transfer methods).
 */
@Root(name = "content")
public class OrderingDetailsResponseContent {

	@Element
	private Countries countries;

	@Element
	private Languages languages;

	@Element
	private ArticleGroups groups;

	@Element
	private AllowedCouponEntries allowedCouponEntries;

	@Element
	private PasswordPolicy passwordPolicy;

	/**
	 * Primitive, so it reads false until it is set.
	 */
	@Attribute
	private boolean pushNotifications;

	/**
	 * Has no setter, so it keeps its default of 0 unless it is filled by reflection.
	 */
	@Attribute
	private int minimumAge;

	@Element
	private ClientStrategyExceptions clientStrategyExceptions;

	/**
	 * This list and the three below it have no setters and are read only through getters that
	 * never return null.
	 */
	@ElementList(entry = "paymentMethod")
	private List<PaymentMethod> paymentMethods;

	@ElementList(entry = "creditCard")
	private List<CreditCard> creditCards;

	@ElementList(entry = "onlineTransferMethod")
	private List<OnlineTransferMethod> onlineTransferMethods;

	@ElementList(entry = "loyaltyPartner")
	private List<LoyaltyPartner> loyaltyPartners;

	@Element
	private CustomerCard customerCard;

	public Countries getCountries() {
		return countries;
	}

	public void setCountries(Countries countries) {
		this.countries = countries;
	}

	public Languages getLanguages() {
		return languages;
	}

	public void setLanguages(Languages languages) {
		this.languages = languages;
	}

	public ArticleGroups getGroups() {
		return groups;
	}

	public void setGroups(ArticleGroups groups) {
		this.groups = groups;
	}

	public AllowedCouponEntries getAllowedCouponEntries() {
		return allowedCouponEntries;
	}

	public void setAllowedCouponEntries(AllowedCouponEntries allowedCouponEntries) {
		this.allowedCouponEntries = allowedCouponEntries;
	}

	public PasswordPolicy getPasswordPolicy() {
		return passwordPolicy;
	}

	public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
		this.passwordPolicy = passwordPolicy;
	}

	/**
	 * Uses a get prefix, not is, for this boolean, so callers must use this name.
	 */
	public boolean getPushNotifications() {
		return pushNotifications;
	}

	public void setPushNotifications(boolean pushNotifications) {
		this.pushNotifications = pushNotifications;
	}

	public ClientStrategyExceptions getClientStrategyExceptions() {
		return clientStrategyExceptions;
	}

	public void setClientStrategyExceptions(ClientStrategyExceptions clientStrategyExceptions) {
		this.clientStrategyExceptions = clientStrategyExceptions;
	}

	/**
	 * The age a customer must have confirmed to register; 0 for none.
	 */
	public int getMinimumAge() {
		return minimumAge;
	}

	public List<PaymentMethod> getPaymentMethods() {
		// When no list arrived, this returns the shared immutable empty list, so callers can
		// iterate without a null check but must not add to the result. A list that is present is
		// returned itself, not a copy.
		return paymentMethods == null ? Collections.emptyList() : paymentMethods;
	}

	public List<CreditCard> getCreditCards() {
		return creditCards == null ? Collections.emptyList() : creditCards;
	}

	public List<OnlineTransferMethod> getOnlineTransferMethods() {
		return onlineTransferMethods == null ? Collections.emptyList() : onlineTransferMethods;
	}

	/**
	 * The loyalty programmes the shop takes part in.
	 */
	public List<LoyaltyPartner> getLoyaltyPartners() {
		return loyaltyPartners == null ? Collections.emptyList() : loyaltyPartners;
	}

	/**
	 * The customer card the shop takes; null for none.
	 */
	public CustomerCard getCustomerCard() {
		return customerCard;
	}

	/**
	 * Collects country ids in list order. A null container or a null list gives an empty list, so
	 * a missing countries element compares equal to one with no entries.
	 */
	private static List<String> ids(Countries c) {
		List<String> ret = new java.util.ArrayList<>();
		if (c != null && c.getCountries() != null) {
			for (Country x : c.getCountries()) {
				ret.add(x.getId());
			}
		}
		return ret;
	}

	/**
	 * Collects language ids in the same null-safe, order-keeping way.
	 */
	private static List<String> languageIds(Languages l) {
		List<String> ret = new java.util.ArrayList<>();
		if (l != null && l.getLanguages() != null) {
			for (Language x : l.getLanguages()) {
				ret.add(x.getId());
			}
		}
		return ret;
	}

	/**
	 * Collects article group ids boxed as Integer, so List.equals compares them by value, not by
	 * identity.
	 */
	private static List<Integer> groupIds(ArticleGroups g) {
		List<Integer> ret = new java.util.ArrayList<>();
		if (g != null && g.getGroups() != null) {
			for (ArticleGroup x : g.getGroups()) {
				ret.add(x.getId());
			}
		}
		return ret;
	}

	/**
	 * True when both offer the same countries, languages and article groups, so the article data
	 * built from one fits the other.
	 */
	public boolean equalsInImportantAspects(OrderingDetailsResponseContent other) {
		// List.equals depends on order and count: ids ["a","b"] against ["b","a"] give false, and
		// a repeated id also makes the lists differ. The && chain stops at the first mismatch, and
		// a null other yields false before any of its fields are read.
		return other != null && ids(countries).equals(ids(other.countries)) && languageIds(languages).equals(languageIds(other.languages))
				&& groupIds(groups).equals(groupIds(other.groups));
	}
}
