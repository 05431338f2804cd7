/*
 * Models the first wall art choice as a fixed set of kinds, each tied to an article category, a
 * title string and an image. getValidValues walks the kinds in declaration order and keeps those
 * whose category has articles, so the tile order follows Kind. Each instance reads its title and
 * lowest price on demand from the context and article provider captured when it was built. Two
 * instances are equal when their kinds match, whatever context they came from.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A material of wall art (poster, photoscreen, acrylic glass ...), the first choice of the wall art
 * page.
 */
public class WallArtMaterial {

    /**
     * The materials in the order of their tiles.
     */
    enum Kind {
        /**
         * Every kind uses the same image resource; only the category and the title differ.
         */
        POSTER(ArticleCategory.Poster, R.string.st_tile_title_poster, R.drawable.prod_main_wallart),
        PHOTOSCREEN(ArticleCategory.Photoscreen, R.string.st_tile_title_photoscreens_linen, R.drawable.prod_main_wallart),
        ACRYLIC(ArticleCategory.MaterialAcrylGlass, R.string.st_tile_title_photoscreens_acryl, R.drawable.prod_main_wallart),
        ALU_DIBOND(ArticleCategory.MaterialAluDibond, R.string.st_tile_title_photoscreens_alu_dibond, R.drawable.prod_main_wallart),
        HARD_FOAM(ArticleCategory.MaterialHardFoam, R.string.st_tile_title_photoscreens_foam_board, R.drawable.prod_main_wallart);

        /**
         * The category whose articles decide whether the kind is offered and which price it shows.
         */
        final ArticleCategory category;
        final int title;
        final int image;

        Kind(ArticleCategory category, int title, int image) {
            this.category = category;
            this.title = title;
            this.image = image;
        }
    }

    private final Context mContext;
    private final ArticleProvider mArticles;
    private final Kind mKind;

    /**
     * Keeps only the context and the article provider of the view context, not the view context
     * itself.
     */
    WallArtMaterial(ViewContext viewContext, Kind kind) {
        mContext = viewContext.getContext();
        mArticles = viewContext.getArticleProvider();
        mKind = kind;
    }

    /**
     * The materials that have articles.
     */
    public static List<WallArtMaterial> getValidValues(ViewContext viewContext) {
        List<WallArtMaterial> res = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            // A kind is offered only if its category has at least one article. For example, with
            // no acrylic articles the result is POSTER, PHOTOSCREEN, ALU_DIBOND, HARD_FOAM, in
            // that order.
            if (!viewContext.getArticleProvider().getArticles(kind.category).isEmpty()) {
                res.add(new WallArtMaterial(viewContext, kind));
            }
        }
        return res;
    }

    public ArticleCategory getArticleCategory() {
        return mKind.category;
    }

    public String getTitle() {
        return mContext.getString(mKind.title);
    }

    /**
     * Uses the same text as the tile title.
     */
    public String getActionbarTitle() {
        return getTitle();
    }

    public int getImageRes() {
        return mKind.image;
    }

    public String getPrice() {
        // Recomputed on every call over all articles of the category; the material tile runs it in
        // forked work.
        return UtilProductInfo.getLowestPrice(mArticles.getArticles(mKind.category), mArticles, mContext);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the kind, and hashCode hashes the kind too, so the two stay consistent.
        return o instanceof WallArtMaterial && ((WallArtMaterial) o).mKind == mKind;
    }

    @Override
    public int hashCode() {
        return mKind.hashCode();
    }
}
