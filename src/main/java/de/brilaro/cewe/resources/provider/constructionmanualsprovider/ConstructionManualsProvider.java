/*
 * Declares lookups of per-article production data: one getter per product kind returns that kind's
 * construction manual, four getters return print densities, and a pair of methods manages bulk
 * preloading of product data. Every lookup is keyed by an integer article id and reports an
 * unknown article or missing data with EntityNotFoundException. In ImplConstructionManuals,
 * shouldPreloadProducts is checked against a maximum age and preloadProducts refreshes the data
 * that this check is based on.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.cases.ConstructionManualCase;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes.ConstructionManualEventBox;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.graphics.Density;

import java.util.List;

public interface ConstructionManualsProvider {

    ConstructionManualAdventCalendar getConstructionManualAdventCalendar(int articleId) throws EntityNotFoundException;

    ConstructionManualCalendar getConstructionManualCalendar(int articleId) throws EntityNotFoundException;

    ConstructionManualCard getConstructionManualCard(int articleId) throws EntityNotFoundException;

    ConstructionManualCase getConstructionManualCase(int articleId) throws EntityNotFoundException;

    ConstructionManualDirectPostcard getConstructionManualDirectPostcard(int articleId) throws EntityNotFoundException;

    ConstructionManualEventBox getConstructionManualEventBox(int articleId) throws EntityNotFoundException;

    ConstructionManualPhotobook getConstructionManualPhotobook(int articleId) throws EntityNotFoundException;

    ConstructionManualPoster getConstructionManualPoster(int articleId) throws EntityNotFoundException;

    ConstructionManualPrint getConstructionManualPrint(int articleId) throws EntityNotFoundException;

    ConstructionManualPhotoscreen getConstructionManualsPhotoscreen(int articleId) throws EntityNotFoundException;

    ConstructionManualPrintCreative getConstructionManualsPrintCreative(int articleId) throws EntityNotFoundException;

    /**
     * Unlike getProductionResolution, the density getters return a Scalar with a density unit, so
     * callers can convert it with getAs.
     */
    Scalar<Scalar.UnitDensity> getGreenDensity(int articleId) throws EntityNotFoundException;

    Scalar<Scalar.UnitDensity> getProductionDensity(int articleId) throws EntityNotFoundException;

    /**
     * Returns the production resolution of that article. If the article does not contain a production resolution an
     * EntityNotFoundException will be thrown.
     */
    @Deprecated
    Density getProductionResolution(int articleId) throws EntityNotFoundException;

    Scalar<Scalar.UnitDensity> getYellowDensity(int articleId) throws EntityNotFoundException;

    /**
     * Failures are not part of the signature, so an implementation must handle them itself;
     * ImplConstructionManuals logs them and returns normally.
     */
    void preloadProducts(List<Integer> articleIds);

    /**
     * ImplConstructionManuals treats maxAge as milliseconds and returns true when no earlier
     * preload time can be read.
     */
    boolean shouldPreloadProducts(long maxAge);
}
