package de.brilaro.cewe.applib.core.analytics.campaigns;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The steps of the user's way through the app a campaign follows. Each returns true when the step
 * counted for the campaign (then its state is kept).
 */
public interface CampaignCheckpoints {

	boolean welcome();

	boolean showProducts(@Nonnull PageType startPageType);

	boolean openEditor(@Nonnull List<ArticleCategory> category);

	boolean intoCart(@Nonnull List<ArticleCategory> category);

	boolean login(boolean successful);

	boolean orderprocess_begin(@Nonnull List<ArticleCategory> num);

	boolean orderprocess_done(@Nonnull List<ArticleCategory> num);

	boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult result);
}
