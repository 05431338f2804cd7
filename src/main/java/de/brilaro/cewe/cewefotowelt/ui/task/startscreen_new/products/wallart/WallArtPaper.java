/*
 * Models the poster paper choice. POSTER_PAPERS fixes six papers and their order. getValidValues
 * keeps those found among the papers the provider reports for a material's category.
 * getPosterPaperString maps each poster paper to its name string and returns 0 for anything else;
 * the poster paper provider uses the same mapping. Equality and hash depend only on the
 * ArticlePaper.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticlePaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A paper of a wall art material (posters only).
 */
public class WallArtPaper {

    /**
     * The poster papers in the order they are offered.
     */
    static final ArticlePaper[] POSTER_PAPERS = {ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt,
            ArticlePaper.PPremiumPerlmut, ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt, ArticlePaper.PDigitalMatt};

    private final Context mContext;
    private final ArticlePaper mPaper;

    WallArtPaper(Context context, ArticlePaper paper) {
        mContext = context;
        mPaper = paper;
    }

    /**
     * The poster papers the material's articles come with.
     */
    public static List<WallArtPaper> getValidValues(ViewContext viewContext, WallArtMaterial material) {
        // Only the map's keys are used; its values are ignored here.
        Set<ArticlePaper> papers = viewContext.getArticleProvider().getPapers(material.getArticleCategory()).keySet();
        List<WallArtPaper> res = new ArrayList<>();
        // The output order comes from POSTER_PAPERS, not from the set, and papers missing from
        // that table are dropped. For example, if the category reports PPremiumMatt and
        // PPremiumGlossy, the list is glossy first, then matte.
        for (ArticlePaper paper : POSTER_PAPERS) {
            if (papers.contains(paper)) {
                res.add(new WallArtPaper(viewContext.getContext(), paper));
            }
        }
        return res;
    }

    /**
     * @return the name of a poster paper, or 0 for other papers
     */
    public static int getPosterPaperString(ArticlePaper paper) {
        // Null is handled before the switch, because switching on a null enum throws
        // NullPointerException.
        if (paper == null) {
            return 0;
        }
        switch (paper) {
            case PPremiumGlossy:
                return R.string.pl_product_premium_poster_glossy;
            case PPremiumMatt:
                return R.string.pl_product_premium_poster_matte;
            case PPremiumPerlmut:
                return R.string.pl_product_premium_poster_pearl;
            case PSilkRaster:
                return R.string.pl_product_premium_poster_silk;
            case PFineArtMatt:
                return R.string.pl_product_premium_poster_fine_art;
            case PDigitalMatt:
                return R.string.pl_product_premium_poster_digital_matte;
            default:
                return 0;
        }
    }

    public ArticlePaper getArticlePaper() {
        return mPaper;
    }

    public String getTitle() {
        // The paper must be one of POSTER_PAPERS, because for any other paper the lookup yields 0,
        // which is no string resource.
        return mContext.getString(getPosterPaperString(mPaper));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WallArtPaper && ((WallArtPaper) o).mPaper == mPaper;
    }

    @Override
    public int hashCode() {
        return mPaper.hashCode();
    }
}
