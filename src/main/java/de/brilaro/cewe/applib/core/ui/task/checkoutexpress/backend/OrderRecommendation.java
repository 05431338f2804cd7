package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * Recommendation concerning one order of the cart (e.g. REMOVE_ARTICLE).
 */
public class OrderRecommendation extends Recommendation {
	private final long mOrderId;

	public OrderRecommendation(RecommendationType type, long orderId) {
		super(type);
		mOrderId = orderId;
	}

	public long getOrderId() {
		return mOrderId;
	}
}
