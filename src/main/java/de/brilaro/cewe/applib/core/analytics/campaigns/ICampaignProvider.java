package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

/**
 * Knows the campaigns of an app by their names.
 */
public interface ICampaignProvider {

	/**
	 * A new campaign of the name, null for a name this provider does not know.
	 */
	Campaign getCampaign(String campaignName, Context context);
}
