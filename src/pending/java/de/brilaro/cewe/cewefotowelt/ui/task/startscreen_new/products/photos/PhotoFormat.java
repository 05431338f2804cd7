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
     * The kinds in the order of their tiles.
     */
    enum Kind {
        PHOTOS_GLOSSY(ArticleCategory.Photoprint, null, true, R.string.startscreen_photos_glossy, R.string.startscreen_photos_glossy_subtitle, R.string.startscreen_photos_info),
        PHOTOS_MATT(ArticleCategory.Photoprint, null, false, R.string.startscreen_photos_matt, R.string.startscreen_photos_matt_subtitle, R.string.startscreen_photos_info),
        CREATIVE(ArticleCategory.PrintCreative, null, true, R.string.pl_product_creative_photos, R.string.startscreen_photos_creative_subtitle, 0),
        PANORAMA(ArticleCategory.PosterPanorama, ArticleCategory.Landscape, true, R.string.st_tile_title_panorama, R.string.st_tile_subtitle_panorama_large, 0),
        INSTANT(ArticleCategory.InstantPrint, null, true, R.string.st_tile_title_instantprint, R.string.startscreen_instant_prints_category, 0);

        final ArticleCategory category;
        final ArticleCategory aspect;
        final boolean gloss;
        final int title;
        final int subtitle;
        final int infoText;

        Kind(ArticleCategory category, ArticleCategory aspect, boolean gloss, int title, int subtitle, int infoText) {
            this.category = category;
            this.aspect = aspect;
            this.gloss = gloss;
            this.title = title;
            this.subtitle = subtitle;
            this.infoText = infoText;
        }
    }

    /**
     * What identifies a format, to build it again.
     */
    public static class Config {
        final Kind mKind;

        Config(Kind kind) {
            mKind = kind;
        }
    }

    private final Context mContext;
    private final ArticleProvider mArticles;
    private final Kind mKind;

    PhotoFormat(ViewContext viewContext, Kind kind) {
        mContext = viewContext.getContext();
        mArticles = viewContext.getArticleProvider();
        mKind = kind;
    }

    /**
     * The kinds that have articles; matt photos only where premium matt photos are offered.
     */
    public static List<PhotoFormat> getValidValues(ViewContext viewContext) {
        ArticleProvider articles = viewContext.getArticleProvider();
        List<PhotoFormat> res = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            if (articles.getArticles(kind.category).isEmpty()) {
                continue;
            }
            if (kind == Kind.PHOTOS_MATT && !UtilGlossMat.hasPremiumPhotosMat(viewContext.getContext())) {
                continue;
            }
            res.add(new PhotoFormat(viewContext, kind));
        }
        return res;
    }

    public static PhotoFormat getByConfig(ViewContext viewContext, Config config) throws InterruptedException {
        return new PhotoFormat(viewContext, config.mKind);
    }

    public Config getConfig() {
        return new Config(mKind);
    }

    public ArticleCategory getArticleCategory() {
        return mKind.category;
    }

    /**
     * @return the aspect the format fixes, or null
     */
    public ArticleCategory getAspectCategory() {
        return mKind.aspect;
    }

    public PageType getPageType() {
        return mKind == Kind.INSTANT ? PageType.INSTANTPRINT : PageType.FOTO;
    }

    public boolean isGloss() {
        return mKind.gloss;
    }

    public String getTitle() {
        return mContext.getString(mKind.title);
    }

    public String getActionbarTitle() {
        return getTitle();
    }

    public String getSubtitle() {
        return mContext.getString(mKind.subtitle);
    }

    /**
     * @return the text of the product info, or null for none
     */
    public String getInfoText() {
        return mKind.infoText == 0 ? null : mContext.getString(mKind.infoText);
    }

    public int getImageRes() {
        return mKind == Kind.INSTANT ? R.drawable.prod_sub_sofort : R.drawable.prod_main_photo;
    }

    /**
     * The lowest price of the format's articles and the article it belongs to.
     */
    public Pair<String, Article> getPriceWithArticle() {
        kotlin.Pair<String, Article> lowest = UtilProductInfo.getLowestPriceWithArticle(mArticles.getArticles(mKind.category), mArticles, mContext);
        return new Pair<>(lowest.getFirst(), lowest.getSecond());
    }

    public String getPrice() {
        return getPriceWithArticle().first;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoFormat && ((PhotoFormat) o).mKind == mKind;
    }

    @Override
    public int hashCode() {
        return mKind.hashCode();
    }
}
