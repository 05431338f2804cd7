package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * The price disclaimer of a start screen page: its type, and the article category and price list
 * categories the price list opens with when the disclaimer is tapped.
 */
public class DisclaimerConfig {

    private final PriceDisclaimer.DisclaimerType mType;
    private final ArticleCategory mArticleCategory;
    private final List<PriceListCategories> mPriceListCategories;

    public DisclaimerConfig(PriceDisclaimer.DisclaimerType type, ArticleCategory articleCategory, List<PriceListCategories> priceListCategories) {
        mType = type;
        mArticleCategory = articleCategory;
        mPriceListCategories = priceListCategories;
    }

    public PriceDisclaimer.DisclaimerType getType() {
        return mType;
    }

    public ArticleCategory getArticleCategory() {
        return mArticleCategory;
    }

    public List<PriceListCategories> getPriceListCategories() {
        return mPriceListCategories;
    }

    /**
     * NONE shows no disclaimer.
     */
    public boolean isShown() {
        return mType != null && mType != PriceDisclaimer.DisclaimerType.NONE;
    }
}
