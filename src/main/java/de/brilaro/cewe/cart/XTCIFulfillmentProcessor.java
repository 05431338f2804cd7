package de.brilaro.cewe.cart;

import de.brilaro.core.i18n.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fulfills a cart at XTCI: each project is produced, its order placed and paid. Holds what a
 * purchase reports back (its results, its progress, its failures).
 */
public class XTCIFulfillmentProcessor {

	/**
	 * One order placed at XTCI: its id, the product it was for and what it was billed.
	 */
	public static class XTCIPurchase implements Serializable {

		private final String mOrderId;
		private final String mProductId;
		private final Money  mBillSum;

		public XTCIPurchase(String orderId, String productId, Money billSum) {
			mOrderId = orderId;
			mProductId = productId;
			mBillSum = billSum;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public String getProductId() {
			return mProductId;
		}

		public Money getBillSum() {
			return mBillSum;
		}
	}

	/**
	 * One article of a purchase, by its XTCI article id.
	 */
	public static class XTCIArticleOrder implements Serializable {

		private final String mId;

		public XTCIArticleOrder(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	/**
	 * What a finished purchase placed. A late payment is one whose orders were taken before they
	 * were paid (the payment follows), so the order was only received, not yet confirmed.
	 */
	public static class PurchaseResult implements Serializable {

		private final List<XTCIPurchase>     mPurchases;
		private final List<XTCIArticleOrder> mArticleOrders;
		private final boolean                mLatePayment;

		public PurchaseResult(List<XTCIPurchase> purchases, List<XTCIArticleOrder> articleOrders, boolean latePayment) {
			mPurchases = Collections.unmodifiableList(new ArrayList<>(purchases));
			mArticleOrders = Collections.unmodifiableList(new ArrayList<>(articleOrders));
			mLatePayment = latePayment;
		}

		public List<XTCIPurchase> getPurchases() {
			return mPurchases;
		}

		public List<XTCIArticleOrder> getArticleOrders() {
			return mArticleOrders;
		}

		public boolean isLatePayment() {
			return mLatePayment;
		}
	}

	/**
	 * The addresses a payment site returns to when the payment succeeded or failed.
	 */
	public static class PaymentUrlParameter implements Serializable {

		private final String mSuccessUrl;
		private final String mFailureUrl;

		public PaymentUrlParameter(String successUrl, String failureUrl) {
			mSuccessUrl = successUrl;
			mFailureUrl = failureUrl;
		}

		public String getSuccessURL() {
			return mSuccessUrl;
		}

		public String getFailureURL() {
			return mFailureUrl;
		}
	}

	/**
	 * How far a purchase is, from 0 to 1.
	 */
	public static class FulfillmentProgress {

		private float mProgress;

		public FulfillmentProgress setProgress(float progress) {
			mProgress = progress;
			return this;
		}

		public float getProgress() {
			return mProgress;
		}
	}

	/**
	 * A purchase failed; the cause tells why.
	 */
	public static class FulfillmentException extends Exception {

		public FulfillmentException(String message) {
			super(message);
		}

		public FulfillmentException(String message, Throwable cause) {
			super(message, cause);
		}

		/**
		 * Whether this failure or one of its causes is of the given kind.
		 */
		public boolean isException(Class<? extends Throwable> kind) {
			for (Throwable t = this; t != null; t = t.getCause()) {
				if (kind.isInstance(t)) {
					return true;
				}
				if (t.getCause() == t) {
					break;
				}
			}
			return false;
		}
	}

	/**
	 * The user or the app cancelled the purchase.
	 */
	public static class FulfillmentCancellationException extends FulfillmentException {

		public FulfillmentCancellationException(String message) {
			super(message);
		}
	}

	/**
	 * The payment of a purchase was refused or not made.
	 */
	public static class PaymentFailedException extends FulfillmentException {

		public PaymentFailedException(String message) {
			super(message);
		}
	}

	/**
	 * The orders were taken, but the payment that follows them failed.
	 */
	public static class LatePaymentFailedException extends PaymentFailedException {

		public LatePaymentFailedException(String message) {
			super(message);
		}
	}
}
