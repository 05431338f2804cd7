package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * One change the cart state asks for; subclasses carry what the change needs.
 */
public class Recommendation {
	private final RecommendationType mRecommendationType;

	public Recommendation(RecommendationType recommendationType) {
		mRecommendationType = recommendationType;
	}

	public RecommendationType getRecommendationType() {
		return mRecommendationType;
	}

	@Override
	public String toString() {
		return mRecommendationType.name();
	}
}
