package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;

/**
 * The cart cannot be ordered because the app's configuration does not fit it (SHOW_CRASH_DIALOG);
 * the description tells what is wrong.
 */
public class MisconfigurationRecommendation extends Recommendation {
	private final String mDescription;

	public MisconfigurationRecommendation(String description) {
		super(RecommendationType.SHOW_CRASH_DIALOG);
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}
}
