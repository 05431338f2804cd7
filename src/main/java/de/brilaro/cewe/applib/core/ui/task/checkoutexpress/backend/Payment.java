/*
 * Value type for one payable option. The card and the transfer method are null unless the method
 * needs them. Equality and hash cover all three fields, so a LinkedHashSet of payments keeps each
 * combination only once. For example, a card listed twice by XTCI yields one payment.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

import java.util.Objects;

/**
 * One way to pay a cart: the method, and for card or online transfer payments which card or
 * transfer method. Equal when all three are equal.
 */
public class Payment {
	private final PaymentMethod mMethod;
	private final CreditCard mCreditCard;
	private final OnlineTransferMethod mOnlineTransferMethod;

	public Payment(PaymentMethod method, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod) {
		mMethod = method;
		mCreditCard = creditCard;
		mOnlineTransferMethod = onlineTransferMethod;
	}

	public PaymentMethod getMethod() {
		return mMethod;
	}

	public CreditCard getCreditCard() {
		return mCreditCard;
	}

	public OnlineTransferMethod getOnlineTransferMethod() {
		return mOnlineTransferMethod;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Payment)) {
			return false;
		}
		Payment p = (Payment) o;
		return mMethod == p.mMethod && mCreditCard == p.mCreditCard && mOnlineTransferMethod == p.mOnlineTransferMethod;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts the null card or transfer method. It matches equals, so that equal
		// payments fall into the same set bucket.
		return Objects.hash(mMethod, mCreditCard, mOnlineTransferMethod);
	}

	@Override
	public String toString() {
		return "Payment{" + mMethod + ", " + mCreditCard + ", " + mOnlineTransferMethod + "}";
	}
}
