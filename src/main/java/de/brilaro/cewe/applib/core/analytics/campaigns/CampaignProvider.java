package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The campaigns of all providers the activities register: a name is looked up in the providers in
 * the order they were added.
 */
public class CampaignProvider implements ICampaignProvider {

	private static final CampaignProvider sInstance = new CampaignProvider();

	private final List<ICampaignProvider> mProviders = new CopyOnWriteArrayList<>();

	public static CampaignProvider getInstance() {
		return sInstance;
	}

	/**
	 * Adds the provider once; null (an activity without campaigns) is ignored.
	 */
	public void addProvider(ICampaignProvider provider) {
		if (provider != null && provider != this && !mProviders.contains(provider)) {
			mProviders.add(provider);
		}
	}

	@Override
	public Campaign getCampaign(String campaignName, Context context) {
		for (ICampaignProvider p : mProviders) {
			Campaign c = p.getCampaign(campaignName, context);
			if (c != null) {
				return c;
			}
		}
		return null;
	}
}
