/*
 * Wraps another price-list string provider, forwarding every interface method to it unchanged. It
 * adds one lookup that turns a photobook BookType into a tile title. That lookup resolves its
 * resource id through getStringResource, so the wrapped provider decides how the id becomes text.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderBook implements AbsViewPriceList.IStringProviderPriceList {

    /**
     * Set once in the constructor. Every forwarded call depends on it, so a null delegate makes
     * each forwarded call throw NullPointerException.
     */
    private AbsViewPriceList.IStringProviderPriceList mDelegate;

    public StringProviderBook(AbsViewPriceList.IStringProviderPriceList delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getPriceString(int articleId, boolean addShipppingCost) {
        return mDelegate.getPriceString(articleId, addShipppingCost);
    }

    @Override
    public String getPriceString(ArticleCategory... articles) {
        return mDelegate.getPriceString(articles);
    }

    @Override
    public String getStringResource(int id) {
        return mDelegate.getStringResource(id);
    }

    @Override
    public String getStringForArticle(int articleId) {
        return mDelegate.getStringForArticle(articleId);
    }

    /**
     * Six BookType values map to title resources. Any other value returns an empty string without
     * calling the delegate, and a null type throws NullPointerException from the switch. For
     * example, MINI yields getStringResource(R.string.st_tile_title_mini).
     */
    public String getStringForBookType(ViewCreatorPhotobook.BookType type) {
        int returnId;
        switch (type) {
            case PANORAMA_LARGE:
                returnId = R.string.st_tile_title_panorama_large;
                break;
            case PANORAMA_COMPACT:
                returnId = R.string.st_tile_title_panorama_compact;
                break;
            case MINI:
                returnId = R.string.st_tile_title_mini;
                break;
            case SQUARE:
                returnId = R.string.st_tile_title_quadratic;
                break;
            case XL:
                returnId = R.string.st_tile_title_xl;
                break;
            case LARGE:
                returnId = R.string.st_tile_title_large;
                break;
            default:
                return "";
        }
        return getStringResource(returnId);
    }
}
