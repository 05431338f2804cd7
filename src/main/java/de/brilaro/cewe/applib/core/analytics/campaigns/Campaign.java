package de.brilaro.cewe.applib.core.analytics.campaigns;

import javax.annotation.Nonnull;

/**
 * Represents a campaign, which has a unique identifier. The CampaignTracker forwards the
 * checkpoints to the campaign, however the story for a campaign is part of the campaign itself.
 */
public interface Campaign extends CampaignCheckpoints {


    /**
     * This id will be reported to the analytics backends
     */
    @Nonnull
    String campaignId();

    /**
     * Serialize the internal state of this campaign
     */
    String persist();

    /**
     * Restore/reload the internal state of the campaign
     *
     * @param data is null if nothing was persisted or was the result of a previous persistence call
     *             of the same campaign
     */
    void restore(String data);

    /**
     * The campaign has completed its story.
     * @return this is true, if the campaign story was satisfied and invoked all the goals. After returning true,
     * the campaign must not be used anymore
     */
    boolean campaignFinished();


}
