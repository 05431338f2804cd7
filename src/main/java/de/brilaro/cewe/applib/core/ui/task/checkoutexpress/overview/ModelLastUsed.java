/*
 * Immutable holder of the last checkout's choices, set once in the constructor and read through
 * plain getters.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

/**
 * What the customer chose in the last checkout, offered again in the next one.
 */
public class ModelLastUsed {
	private final PaymentMethod mPaymentMethod;
	private final CreditCard mCreditCard;
	private final OnlineTransferMethod mOnlineTransferMethod;
	/**
	 * Integer and Long are boxed so that each can be null for a choice the last checkout did not
	 * make, and callers must check before unboxing.
	 */
	private final Integer mPointOfSalesLocationId;
	/**
	 * Holds a numeric key for the shipping address, not the address itself.
	 */
	private final Long mShippingAddress;

	public ModelLastUsed(PaymentMethod paymentMethod, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod,
			Integer pointOfSalesLocationId, Long shippingAddress) {
		mPaymentMethod = paymentMethod;
		mCreditCard = creditCard;
		mOnlineTransferMethod = onlineTransferMethod;
		mPointOfSalesLocationId = pointOfSalesLocationId;
		mShippingAddress = shippingAddress;
	}

	public PaymentMethod getPaymentMethod() {
		return mPaymentMethod;
	}

	public CreditCard getCreditCard() {
		return mCreditCard;
	}

	public OnlineTransferMethod getOnlineTransferMethod() {
		return mOnlineTransferMethod;
	}

	public Integer getPointOfSalesLocationId() {
		return mPointOfSalesLocationId;
	}

	public Long getShippingAddress() {
		return mShippingAddress;
	}
}
