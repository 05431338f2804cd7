/*
 * Describes one photobook size category for the start screen. Config lists the supported
 * categories in tile order and is what gets stored to rebuild a format; a BookFormat wraps a
 * Config with a Context used for resource lookups. getValidValues keeps only the Configs for which
 * the article provider has photobook articles, and the remaining methods derive the title,
 * description, image, minimum pages and lowest price from the category.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A photobook format (size category) offered on the start screen.
 */
public class BookFormat {

    /**
     * The formats in the order of their tiles; what identifies a format, to build it again (e.g. a
     * product info dialog after a restart).
     */
    public enum Config {
        /**
         * Declaration order is the tile order, because getValidValues walks values() in sequence.
         */
        A6_ACROSS(ArticleCategory.A6Across),
        A5_ACROSS(ArticleCategory.A5Across),
        A4(ArticleCategory.A4),
        A4_ACROSS(ArticleCategory.A4Across),
        A4_QUADRATIC(ArticleCategory.A4Quadratic),
        XL_QUADRATIC(ArticleCategory.XlQuadratic);

        final ArticleCategory mCategory;

        Config(ArticleCategory category) {
            mCategory = category;
        }
    }

    private final Context mContext;
    private final Config mConfig;
    private final ArticleCategory mCategory;

    BookFormat(Context context, Config config) {
        mContext = context;
        mConfig = config;
        mCategory = config.mCategory;
    }

    /**
     * The formats that have photobook articles.
     */
    public static List<BookFormat> getValidValues(ViewContext viewContext) {
        ArticleProvider articles = viewContext.getArticleProvider();
        List<BookFormat> res = new ArrayList<>();
        for (Config config : Config.values()) {
            // A Config is kept only when getArticlesByCategories(Photobook, its category) returns
            // a non-empty list. For example, with no A6Across photobook articles, A6_ACROSS is
            // left out and the list starts with A5_ACROSS.
            if (!articles.getArticlesByCategories(ArticleCategory.Photobook, config.mCategory).isEmpty()) {
                res.add(new BookFormat(viewContext.getContext(), config));
            }
        }
        return res;
    }

    /**
     * Builds the format straight from the Config and does not check for articles, unlike
     * getValidValues, so any stored Config can be turned back into a format.
     */
    public static BookFormat getByConfig(Config config, ViewContext viewContext) throws InterruptedException {
        return new BookFormat(viewContext.getContext(), config);
    }

    public Config getConfig() {
        return mConfig;
    }

    public ArticleCategory getArticleCategory() {
        return mCategory;
    }

    public String getTitle() {
        return mContext.getString(UtilPhotobook.getSizeNameResId(mCategory));
    }

    public String getSubtitle() {
        return mContext.getString(UtilPhotobook.getResIdSizeDescription(mCategory));
    }

    public int getImageRes() {
        // The image is always the hard-cover variant of the size, whatever cover is chosen later.
        return UtilPhotobook.getSizeDrawableResId(mCategory, ArticleCover.Hard);
    }

    /**
     * @return the least pages of the format's articles, or -1 if unknown
     */
    public int getMinPages(ArticleProvider articleProvider) {
        return UtilProductInfo.getMinimumPages(articleProvider, mCategory);
    }

    /**
     * The lowest price of the format's articles, formatted.
     */
    public String getPrice(ArticleProvider articleProvider) {
        return UtilProductInfo.getLowestPrice(articleProvider.getArticlesByCategories(ArticleCategory.Photobook, mCategory), articleProvider, mContext);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on the category, so two formats built with different
        // contexts compare equal.
        return o instanceof BookFormat && ((BookFormat) o).mCategory == mCategory;
    }

    @Override
    public int hashCode() {
        return mCategory.hashCode();
    }
}
