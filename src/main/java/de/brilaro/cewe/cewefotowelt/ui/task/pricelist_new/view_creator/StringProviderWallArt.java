/*
 * Wraps another price-list string provider, forwarding every interface method to it unchanged. It
 * adds a lookup that turns a wall-art ArticleCategory into a tile title or product name. The
 * resource id chosen there is resolved through getStringResource, so the wrapped provider turns it
 * into text.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderWallArt implements AbsViewPriceList.IStringProviderPriceList {

    /**
     * Set once in the constructor; every forwarded call and the title lookup's resource resolution
     * go through it.
     */
    private AbsViewPriceList.IStringProviderPriceList mDelegate;

    public StringProviderWallArt(AbsViewPriceList.IStringProviderPriceList delegate) {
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
     * Seven categories map to resources: two poster kinds, the self-adhesive print and four
     * photoscreen titles, with Photoscreen itself using the linen title. Any other category,
     * including the calendar and print values of the same enum, returns an empty string without
     * calling the delegate, and a null category throws NullPointerException. For example,
     * MaterialAluDibond resolves R.string.st_tile_title_photoscreens_alu_dibond.
     */
    public String getStringForWallArtCategory(ArticleCategory category) {
        int returnId;
        switch (category) {
            case PosterPanorama:
                returnId = R.string.st_tile_title_panorama;
                break;
            case Poster:
                returnId = R.string.st_tile_title_poster;
                break;
            case MaterialSelfAdhesive:
                returnId = R.string.pl_product_self_adhesive_print;
                break;
            case MaterialAcrylGlass:
                returnId = R.string.st_tile_title_photoscreens_acryl;
                break;
            case MaterialAluDibond:
                returnId = R.string.st_tile_title_photoscreens_alu_dibond;
                break;
            case MaterialHardFoam:
                returnId = R.string.st_tile_title_photoscreens_foam_board;
                break;
            case Photoscreen:
                returnId = R.string.st_tile_title_photoscreens_linen;
                break;
            default:
                return "";
        }
        return getStringResource(returnId);
    }
}
