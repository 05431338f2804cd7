/*
 * Chooses the analytics campaign for a campaign name. Every known name builds a new campaign
 * object bound to the given context. One provider instance is shared through getInstance.
 */
package de.brilaro.cewe.cewefotowelt.Analytics;

import android.content.Context;

import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.analytics.campaigns.ICampaignProvider;
import de.brilaro.cewe.cewefotowelt.Analytics.Campaigns.PostcardCampaign201907;
import de.brilaro.cewe.cewefotowelt.Analytics.Campaigns.PostcardCampaignTest;

public class FotoweltCampaignProvider implements ICampaignProvider {
	private static FotoweltCampaignProvider fotoweltCampaignProvider = null;

	private FotoweltCampaignProvider() {
	}

	@Override
	public Campaign getCampaign(String campaignName, Context context)
	{
		// A switch on a String throws NullPointerException when campaignName is null. An
		// unrecognised name returns null.
		switch (campaignName) {
			case "postcardtest":
				return new PostcardCampaignTest(context);
			case "postcard201907":
				return new PostcardCampaign201907(context);
			default:
				return null;
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static FotoweltCampaignProvider getInstance()
	{
		if (fotoweltCampaignProvider == null)
			fotoweltCampaignProvider = new FotoweltCampaignProvider();
		return fotoweltCampaignProvider;
	}
}
