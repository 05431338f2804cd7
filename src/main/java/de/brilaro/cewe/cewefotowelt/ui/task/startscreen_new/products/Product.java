/*
 * Each constant ties a start screen tile to its page type, its page and tile titles, its tile
 * image and its article category. createSelectionState maps each constant to the first selection
 * step of its product. fromName turns a stored name back into a constant. String resource ids are
 * kept as ints and resolved against the ViewContext's Context on every call.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases.SelectionStateCases;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.eventbox.SelectionStateEventBoxEaster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.eventbox.SelectionStateEventBoxValentine;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts.SelectionStateGifts;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.SelectionStateInstantPrint;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases.SelectionStateDeinDesignCases;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.SelectionStatePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * The products of the start screen: their tile, their page and the article category whose
 * articles make them available. The declaration order is the order of the tiles.
 */
public enum Product {
    /**
     * The photobook constant has a separate tile title; most constants pass the same string for
     * the page title and the tile title.
     */
    PHOTOBOOK(PageType.BOOK, R.string.startscreen_product_photobook, R.string.startscreen_tile_photobooks, R.drawable.prod_main_photobook, ArticleCategory.Photobook),
    PHOTO(PageType.FOTO, R.string.startscreen_product_photo, R.string.startscreen_product_photo, R.drawable.prod_main_photo, ArticleCategory.Photoprint),
    INSTANTPRINT(PageType.INSTANTPRINT, R.string.startscreen_product_instantprint, R.string.startscreen_product_instantprint, R.drawable.prod_sub_sofort, ArticleCategory.InstantPrint),
    CALENDAR(PageType.CALENDAR, R.string.startscreen_product_calendar, R.string.startscreen_product_calendar, R.drawable.prod_kal_all_01, ArticleCategory.Calendar),
    CALENDAR_ADVENT(PageType.CALENDAR_ADVENT, R.string.pl_product_adventcalendar, R.string.pl_product_adventcalendar, R.drawable.prod_kal_adv_all_01, ArticleCategory.AdventCalendar),
    WALL_ART(PageType.WALL_ART, R.string.startscreen_product_wallart, R.string.startscreen_product_wallart, R.drawable.prod_main_wallart, ArticleCategory.WallDeco),
    GREETING_CARDS(PageType.GREETING_CARDS, R.string.startscreen_product_cards, R.string.startscreen_tile_cards, R.drawable.prod_main_cards, ArticleCategory.GreetingCard),
    POSTCARD(PageType.POSTCARD, R.string.startscreen_product_postcard, R.string.startscreen_product_postcard, R.drawable.prod_main_postcard, ArticleCategory.Postcards),
    CASES(PageType.CASES, R.string.startscreen_product_cases, R.string.startscreen_tile_mobilecases, R.drawable.prod_sub_handy, ArticleCategory.MobileCase),
    EVENTBOX_EASTER(PageType.EVENTBOX_EASTER, R.string.startscreen_product_eventbox_easter, R.string.startscreen_product_eventbox_easter, R.drawable.prod_gifts_photobox_easter_01, ArticleCategory.EventBoxEaster),
    EVENTBOX_VALENTINE(PageType.EVENTBOX_VALENTINE, R.string.startscreen_product_eventbox_valentine, R.string.startscreen_product_eventbox_valentine, R.drawable.prod_gifts_photobox_valentinesday_01, ArticleCategory.EventBoxValentinesDay),
    /**
     * A null category makes getArticleCategory return null for GIFTS, so any caller that uses the
     * category must handle that case.
     */
    GIFTS(PageType.GIFT, R.string.startscreen_product_gifts, R.string.startscreen_product_gifts, R.drawable.prod_sub_gifts, null);

    private final PageType mPageType;
    /**
     * String resource id of the page title; mTileTitle is the string id of the tile label and
     * mImageRes is a drawable id.
     */
    private final int mTitle;
    private final int mTileTitle;
    private final int mImageRes;
    private final ArticleCategory mArticleCategory;

    Product(PageType pageType, int title, int tileTitle, int imageRes, ArticleCategory articleCategory) {
        mPageType = pageType;
        mTitle = title;
        mTileTitle = tileTitle;
        mImageRes = imageRes;
        mArticleCategory = articleCategory;
    }

    public PageType getPageType() {
        return mPageType;
    }

    public String getTitle(ViewContext viewContext) {
        // The string is looked up on each call, so it follows the Context's current locale and
        // configuration.
        return viewContext.getContext().getString(mTitle);
    }

    public String getTileTitle(ViewContext viewContext) {
        return viewContext.getContext().getString(mTileTitle);
    }

    public int getImageRes(ViewContext viewContext) {
        // The ViewContext argument is not used here; the drawable id is returned exactly as
        // stored.
        return mImageRes;
    }

    /**
     * @return the category whose articles make the product available, or null for a product that
     * gathers others (gifts)
     */
    public ArticleCategory getArticleCategory() {
        return mArticleCategory;
    }

    /**
     * The first step of the product's selection.
     */
    public ISelectionState createSelectionState(ViewContext viewContext) {
        // Every constant creates a new state on each call, so callers never share a state object;
        // the default branch throws if a constant is added without a case.
        switch (this) {
            case PHOTOBOOK:
                return new SelectionStatePhotobook();
            case PHOTO:
                return new SelectionStatePhotos("");
            case INSTANTPRINT:
                return new SelectionStateInstantPrint(null);
            case CALENDAR:
                return new SelectionStateCalendar("");
            case CALENDAR_ADVENT: {
                // the advent calendars start below the calendars' advent tile
                SelectionStateCalendar state = new SelectionStateCalendar(name());
                // choose records AdventCalendar among the state's made choices. CalendarTile
                // compares the first made choice with AdventCalendar to decide whether to start
                // the advent assistant or the wall calendar assistant.
                state.choose(ArticleCategory.AdventCalendar);
                return state;
            }
            case WALL_ART:
                return new SelectionStateWallArt(viewContext);
            case GREETING_CARDS:
                return new SelectionStateCards();
            case POSTCARD:
                // the postcard has no selection pages: its own tile opens its editor
                return new SelectionStateCards() {
                    @Override
                    public Product getProduct() {
                        return POSTCARD;
                    }
                };
            case CASES:
                // the DeinDesign cases of the device where the setting shows them, else the shop's teaser
                if (UIController.getInstance(viewContext.getContext()).getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isMobileCasesEnabled()) {
                    return new SelectionStateDeinDesignCases(null);
                }
                return new SelectionStateCases();
            case EVENTBOX_EASTER:
                return new SelectionStateEventBoxEaster();
            case EVENTBOX_VALENTINE:
                return new SelectionStateEventBoxValentine();
            case GIFTS:
                return new SelectionStateGifts();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Like valueOf, but null for an unknown or null name.
     */
    public static Product fromName(String name) {
        for (Product product : values()) {
            // The comparison is exact and case-sensitive: "PHOTO" matches, while "photo" and null
            // both fall through and give null.
            if (product.name().equals(name)) {
                return product;
            }
        }
        return null;
    }
}
