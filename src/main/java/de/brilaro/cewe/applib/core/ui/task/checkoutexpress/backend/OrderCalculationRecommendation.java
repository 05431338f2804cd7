package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import java.util.List;

/**
 * Recommendation naming the orders (by their calculation hashes) it applies to, e.g.
 * SET_TRANSFER_COUPON.
 */
public class OrderCalculationRecommendation extends Recommendation {
	private final List<String> mOrderCalculationHashes;

	public OrderCalculationRecommendation(RecommendationType type, List<String> orderCalculationHashes) {
		super(type);
		mOrderCalculationHashes = orderCalculationHashes;
	}

	public List<String> getOrderCalculationHashes() {
		return mOrderCalculationHashes;
	}
}
