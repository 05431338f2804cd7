/*
 * Keeps one CampaignTracker for the whole app behind a lazily made singleton and forwards campaign
 * starts and user properties to it.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

/**
 * The app's one campaign tracker: deeplinks start campaigns and set the user's properties, the
 * screens report the checkpoints to {@link #track()}.
 */
public class CampaignManager {

	public enum UserProperty {
		KA,
		COUNTRY,
		CREF
	}

	private static CampaignManager sInstance;

	private final CampaignTracker mTracker;

	private CampaignManager(Context context) {
		mTracker = new CampaignTracker(context);
	}

	/**
	 * Synchronized, so that two threads calling this for the first time still create only one
	 * instance.
	 */
	public static synchronized CampaignManager getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the singleton does not hold on to an activity;
			// later calls ignore the context they pass.
			sInstance = new CampaignManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public CampaignTracker track() {
		return mTracker;
	}

	public void startCampaign(String campaignId) {
		mTracker.startCampaign(campaignId);
	}

	public void setUserProperty(UserProperty property, String value) {
		// Each property goes to its own setter on the tracker, and the switch has no default case.
		switch (property) {
			case KA:
				mTracker.setUserProperty_Keyaccount(value);
				break;
			case COUNTRY:
				mTracker.setUserProperty_Country(value);
				break;
			case CREF:
				mTracker.setUserProperty_CREF(value);
				break;
		}
	}
}
