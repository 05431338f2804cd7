/*
 * Describes one kind of photo print on the photo page of the start screen, built from a fixed
 * Config that carries the article category, an optional aspect category, the gloss flag and string
 * resources for the title, subtitle and info text. getValidValues keeps the Configs that have
 * articles and drops matt photos unless premium matt photos are offered; getByConfig rebuilds a
 * format from a stored Config without those checks. The other getters read the Config and resolve
 * strings, the page type, the image and the lowest price through the Context and article provider
 * taken from the ViewContext at construction.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.util.Pair;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.utils.UtilGlossMat;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of photo print offered on the photo page of the start screen.
 */
public class PhotoFormat {

    /**
     * The kinds in the order of their tiles; what identifies a format, to build it again.
     */
    public enum Config {
        /**
         * Glossy and matt share the Photoprint category and the info text and differ only in the
         * gloss flag and their labels, so each becomes its own tile.
         */
        PHOTOS_GLOSSY(ArticleCategory.Photoprint, null, true, R.string.startscreen_photos_glossy, R.string.startscreen_photos_glossy_subtitle, R.string.startscreen_photos_info),
        PHOTOS_MATT(ArticleCategory.Photoprint, null, false, R.string.startscreen_photos_matt, R.string.startscreen_photos_matt_subtitle, R.string.startscreen_photos_info),
        /**
         * An infoText of 0 means there is no product info; getInfoText turns it into null.
         */
        CREATIVE(ArticleCategory.PrintCreative, null, true, R.string.pl_product_creative_photos, R.string.startscreen_photos_creative_subtitle, 0),
        /**
         * Only PANORAMA fixes an aspect, Landscape; the others pass null, which getAspectCategory
         * returns as it is.
         */
        PANORAMA(ArticleCategory.PosterPanorama, ArticleCategory.Landscape, true, R.string.st_tile_title_panorama, R.string.st_tile_subtitle_panorama_large, 0),
        INSTANT(ArticleCategory.InstantPrint, null, true, R.string.st_tile_title_instantprint, R.string.startscreen_instant_prints_category, 0);

        final ArticleCategory category;
        final ArticleCategory aspect;
        final boolean gloss;
        final int title;
        final int subtitle;
        final int infoText;

        Config(ArticleCategory category, ArticleCategory aspect, boolean gloss, int title, int subtitle, int infoText) {
            this.category = category;
            this.aspect = aspect;
            this.gloss = gloss;
            this.title = title;
            this.subtitle = subtitle;
            this.infoText = infoText;
        }
    }

    private final Context mContext;
    private final ArticleProvider mArticles;
    private final Config mConfig;

    PhotoFormat(ViewContext viewContext, Config config) {
        mContext = viewContext.getContext();
        mArticles = viewContext.getArticleProvider();
        mConfig = config;
    }

    /**
     * The kinds that have articles; matt photos only where premium matt photos are offered.
     */
    public static List<PhotoFormat> getValidValues(ViewContext viewContext) {
        ArticleProvider articles = viewContext.getArticleProvider();
        List<PhotoFormat> res = new ArrayList<>();
        for (Config config : Config.values()) {
            // Configs with no articles in their category are skipped first; for PHOTOS_MATT the
            // premium matt check then decides. Example: with photo prints offered but no premium
            // matt, the list holds PHOTOS_GLOSSY, then CREATIVE, PANORAMA and INSTANT where each
            // has articles.
            if (articles.getArticles(config.category).isEmpty()) {
                continue;
            }
            if (config == Config.PHOTOS_MATT && !UtilGlossMat.hasPremiumPhotosMat(viewContext.getContext())) {
                continue;
            }
            res.add(new PhotoFormat(viewContext, config));
        }
        return res;
    }

    public static PhotoFormat getByConfig(ViewContext viewContext, Config config) throws InterruptedException {
        return new PhotoFormat(viewContext, config);
    }

    public Config getConfig() {
        return mConfig;
    }

    public ArticleCategory getArticleCategory() {
        return mConfig.category;
    }

    /**
     * @return the aspect the format fixes, or null
     */
    public ArticleCategory getAspectCategory() {
        return mConfig.aspect;
    }

    public PageType getPageType() {
        // INSTANT is the only Config with its own page type and image; every other Config gets the
        // photo page type and the main photo drawable.
        return mConfig == Config.INSTANT ? PageType.INSTANTPRINT : PageType.FOTO;
    }

    public boolean isGloss() {
        return mConfig.gloss;
    }

    public String getTitle() {
        return mContext.getString(mConfig.title);
    }

    public String getActionbarTitle() {
        return getTitle();
    }

    public String getSubtitle() {
        return mContext.getString(mConfig.subtitle);
    }

    /**
     * @return the text of the product info, or null for none
     */
    public String getInfoText() {
        return mConfig.infoText == 0 ? null : mContext.getString(mConfig.infoText);
    }

    public int getImageRes() {
        return mConfig == Config.INSTANT ? R.drawable.prod_sub_sofort : R.drawable.prod_main_photo;
    }

    /**
     * The lowest price of the format's articles and the article it belongs to.
     */
    public Pair<String, Article> getPriceWithArticle() {
        // The helper returns a Kotlin Pair, which is copied into an android.util.Pair. getPrice
        // calls this method and keeps only the price string, so each call repeats the lookup over
        // all the category's articles.
        kotlin.Pair<String, Article> lowest = UtilProductInfo.getLowestPriceWithArticle(mArticles.getArticles(mConfig.category), mArticles, mContext);
        return new Pair<>(lowest.getFirst(), lowest.getSecond());
    }

    public String getPrice() {
        return getPriceWithArticle().first;
    }

    @Override
    public boolean equals(Object o) {
        // Two formats are equal when their Configs are, whatever context or provider they hold.
        return o instanceof PhotoFormat && ((PhotoFormat) o).mConfig == mConfig;
    }

    @Override
    public int hashCode() {
        return mConfig.hashCode();
    }
}
