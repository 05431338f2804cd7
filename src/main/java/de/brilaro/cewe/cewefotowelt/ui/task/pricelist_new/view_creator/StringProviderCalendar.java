/*
 * Wraps another price-list string provider, forwarding every interface method to it unchanged. It
 * adds three lookups that turn calendar article categories, calendar types and calendar sizes into
 * display text. Each lookup picks a string resource id in a switch and resolves it through
 * getStringResource, and so through the wrapped provider. The type and size lookups return an
 * empty string for values they do not list, without calling the delegate.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderCalendar implements AbsViewPriceList.IStringProviderPriceList {

    /**
     * Set once in the constructor; every forwarded call and every resource lookup below goes
     * through it.
     */
    private AbsViewPriceList.IStringProviderPriceList mDelegate;

    public StringProviderCalendar(AbsViewPriceList.IStringProviderPriceList delegate) {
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

    public String getStringForArticleCategory(ArticleCategory category) {
        int returnId;
        switch (category) {
            case WallCalendar:
                returnId = R.string.pl_product_wall_calendars;
                break;
            case Size14x14:
                returnId = R.string.pl_product_calendar_table_planer_quad;
                break;
            case Size21x21:
                returnId = R.string.pl_product_calendar_table_planer_big;
                break;
            case Size30x30:
                returnId = R.string.st_tile_cal_wall_30x30_title;
                break;
            case Size45x45:
                returnId = R.string.st_tile_cal_wall_45x45_title;
                break;
            case TableCalendar:
                returnId = R.string.pl_product_table_calendars;
                break;
            case AdventCalendar:
                returnId = R.string.pl_product_adventcalendar;
                break;
            case SizeA4:
                returnId = R.string.pl_product_calendar_a4;
                break;
            case SizeA3:
                returnId = R.string.pl_product_calendar_a3;
                break;
            case NormalPrint:
                returnId = R.string.as_paper_print;
                break;
            case GlossyPrint:
                returnId = R.string.as_paper_print_glossy;
                break;
            case FotoPaperPrint:
                returnId = R.string.as_paper_photopaper_glossy;
                break;
            case MatPrint:
                returnId = R.string.as_paper_print_premium;
                break;
            default:
                returnId = R.string.todo_placeholder;
                break;
        }
        return getStringResource(returnId);
    }

    public String getStringForCalendarType(ViewCreatorCalendar.CalendarType type) {
        int returnId = R.string.todo_placeholder;
        switch (type) {
            case WallCalendar:
                break;
            case TableCalendar:
                break;
            case AdventCalendar:
                returnId = R.string.pl_product_adventcalendar;
                break;
            default:
                return "";
        }
        return getStringResource(returnId);
    }

    /**
     * Every listed size breaks out with the initial id unchanged, so all six resolve the same
     * resource. A size outside the list returns an empty string.
     */
    public String getStringForCalendarSize(ViewCreatorCalendar.CalendarSize size) {
        int returnId = R.string.todo_placeholder;
        switch (size) {
            case Size14x14:
            case Size21x21:
            case Size30x30:
            case Size45x45:
            case SizeA4:
            case SizeA3:
                break;
            default:
                return "";
        }
        return getStringResource(returnId);
    }
}
