/*
 * Holds the result of one cart check: the settings it was built from, the recommendations in the
 * order they were found, and the payments, shipment methods and billing address the customer may
 * choose. It is read-only after construction. Its helpers answer whether a given payment variant
 * or recommendation type is part of it.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ShipmentMethod;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What a cart's settings lack before it can be ordered (the recommendations), and what may be chosen
 * for it: the payments, the shipment methods and the customer's billing address. Built by
 * {@link CEWECartManager#createState}.
 */
public class CartState {
	private final CEWECartProperties mSettings;
	private final Set<Payment> mAvailablePayments;
	private final Set<ShipmentMethod> mAvailableShipmentMethods;
	private final Address mAvailableBillingAddress;
	private final List<Recommendation> mRecommendations;

	public CartState(CEWECartProperties settings, Set<Payment> availablePayments, Set<ShipmentMethod> availableShipmentMethods,
			Address availableBillingAddress, List<Recommendation> recommendations) {
		mSettings = settings;
		// The collections are wrapped as unmodifiable views, not copies. Callers cannot change
		// them through the state, but the passed-in collections stay behind the views.
		mAvailablePayments = Collections.unmodifiableSet(availablePayments);
		mAvailableShipmentMethods = Collections.unmodifiableSet(availableShipmentMethods);
		mAvailableBillingAddress = availableBillingAddress;
		mRecommendations = Collections.unmodifiableList(recommendations);
	}

	/**
	 * The cart settings the state was built from.
	 */
	public CEWECartProperties getSettings() {
		return mSettings;
	}

	public Set<Payment> getAvailablePayments() {
		return mAvailablePayments;
	}

	public Set<ShipmentMethod> getAvailableShipmentMethods() {
		return mAvailableShipmentMethods;
	}

	/**
	 * The customer's billing address, null when not logged in or none is stored.
	 */
	public Address getAvailableBillingAddress() {
		return mAvailableBillingAddress;
	}

	public List<Recommendation> getRecommendations() {
		return mRecommendations;
	}

	public Set<RecommendationType> getRecommendationTypes() {
		// Duplicates collapse into one type here; for example, two REMOVE_ARTICLE recommendations
		// for two orders give a single entry. The EnumSet iterates in the enum's declaration
		// order, not in the order of the list.
		Set<RecommendationType> types = EnumSet.noneOf(RecommendationType.class);
		for (Recommendation r : mRecommendations) {
			types.add(r.getRecommendationType());
		}
		return types;
	}

	public boolean hasPaymentMethodAvailable(PaymentMethod method) {
		for (Payment p : mAvailablePayments) {
			if (p.getMethod() == method) {
				return true;
			}
		}
		return false;
	}

	public boolean hasCreditCardAvailable(CreditCard creditCard) {
		for (Payment p : mAvailablePayments) {
			// A card only counts when it belongs to a credit card payment. The search goes
			// linearly through the offered payments.
			if (p.getMethod() == PaymentMethod.CREDIT_CARD && p.getCreditCard() == creditCard) {
				return true;
			}
		}
		return false;
	}

	public boolean hasOnlineTransferMethodAvailable(OnlineTransferMethod method) {
		for (Payment p : mAvailablePayments) {
			if (p.getMethod() == PaymentMethod.ONLINE_TRANSFER && p.getOnlineTransferMethod() == method) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// The shipment methods, the billing address and the settings are left out of this text.
		return "CartState{recommendations=" + mRecommendations + ", payments=" + mAvailablePayments + "}";
	}
}
