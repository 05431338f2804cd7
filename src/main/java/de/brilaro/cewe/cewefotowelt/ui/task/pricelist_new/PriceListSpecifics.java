/*
 * Tells the price list which categories have a view creator, and supplies one creator per
 * category. Each creator is created on first request and reused afterwards. isViewCreatorAvailable
 * and getViewCreatorForCategory list the same eight categories, so true from the first means the
 * second returns a non-null creator, and false means it returns null. The per-instance map of
 * creators is the only state shared between calls.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import android.content.Context;

import de.brilaro.cewe.applib.card.ui.task.editor.pricelist_new.view_creator.ViewCreatorCards;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator.ViewCreatorEventbox;
import de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator.ViewCreatorMobilecase;
import de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator.ViewCreatorPostcard;
import de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator.ViewCreatorPhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorWallArt;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.HashMap;
import java.util.Map;

public class PriceListSpecifics implements IPriceListSpecifics {


    /**
     * Cache keyed by category. An entry is written on the first request for that category and is
     * never replaced or removed, so each category maps to at most one creator for the lifetime of
     * this object.
     */
    private Map<PriceListCategories, IViewCreator> initializedViewCreators = new HashMap<>();

    @Override
    public boolean isViewCreatorAvailable(PriceListCategories category) {
        // Switching on a null category throws NullPointerException, here and in
        // getViewCreatorForCategory.
        switch (category) {
            case PHOTOBOOK:
            case PHOTOS:
            case WALLART:
            case CARDS:
            case POSTCARDS:
            case CALENDAR:
            case MOBILECASE:
            case EVENTBOX:
                return true;
            default:
                return false;
        }
    }

    @Override
    public IViewCreator getViewCreatorForCategory(PriceListCategories category, Context pContext, AbsViewPriceList.IStringProviderPriceList stringProviderPriceList, ArticleProvider articleProvider, ViewCreatorPricelist viewPriceListCallback) {
        switch (category) {
            case PHOTOBOOK:
                // Only the first call for a category uses the passed context and providers. For
                // example, a PHOTOBOOK request with context A builds the creator with A, and a
                // later PHOTOBOOK request with context B returns that same creator, still built
                // with A.
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorPhotobook(pContext, stringProviderPriceList, articleProvider, viewPriceListCallback));
                }
                return initializedViewCreators.get(category);
            case PHOTOS:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorPhotos(pContext, stringProviderPriceList, articleProvider, viewPriceListCallback));
                }
                return initializedViewCreators.get(category);
            case WALLART:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorWallArt(pContext, stringProviderPriceList, articleProvider, viewPriceListCallback));
                }
                return initializedViewCreators.get(category);
            case CARDS:
                if (initializedViewCreators.get(category) == null) {
                    // The CARDS, POSTCARDS, MOBILECASE and EVENTBOX creators are built with no
                    // arguments, so the context, string provider, article provider and callback
                    // are not used for them.
                    initializedViewCreators.put(category, new ViewCreatorCards());
                }
                return initializedViewCreators.get(category);
            case POSTCARDS:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorPostcard());
                }
                return initializedViewCreators.get(category);
            case CALENDAR:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorCalendar(pContext, stringProviderPriceList, articleProvider, viewPriceListCallback));
                }
                return initializedViewCreators.get(category);
            case MOBILECASE:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorMobilecase());
                }
                return initializedViewCreators.get(category);
            case EVENTBOX:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorEventbox());
                }
                return initializedViewCreators.get(category);
            // Any category outside the eight handled above returns null, and nothing is stored in
            // the cache for it.
            default:
                return null;
        }
    }

}
