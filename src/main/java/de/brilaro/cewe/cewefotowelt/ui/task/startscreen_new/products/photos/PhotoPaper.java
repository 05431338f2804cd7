/*
 * Wraps one paper type offered for a photo format, together with a Context used to look up its
 * name. getValidValues makes one instance for each paper key the article provider lists for the
 * format's category, sorted in ArticlePaper's natural order.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewPaperResourceProviderPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallArtPaper;
import de.brilaro.cewe.resources.ArticlePaper;

import java.util.ArrayList;
import java.util.List;

/**
 * A paper of a photo format (e.g. of the panorama prints).
 */
public class PhotoPaper {

    private final Context mContext;
    private final ArticlePaper mPaper;

    PhotoPaper(Context context, ArticlePaper paper) {
        mContext = context;
        mPaper = paper;
    }

    /**
     * The papers of the format's articles, in the order of the paper types.
     */
    public static List<PhotoPaper> getValidValues(ViewContext viewContext, PhotoFormat format) {
        List<ArticlePaper> papers = new ArrayList<>(viewContext.getArticleProvider().getPapers(format.getArticleCategory()).keySet());
        java.util.Collections.sort(papers);
        List<PhotoPaper> res = new ArrayList<>();
        for (ArticlePaper paper : papers) {
            res.add(new PhotoPaper(viewContext.getContext(), paper));
        }
        return res;
    }

    public ArticlePaper getArticlePaper() {
        return mPaper;
    }

    public String getTitle() {
        // A non-zero poster paper string wins; if the poster lookup gives 0, the photobook paper
        // string is used instead.
        int posterPaper = WallArtPaper.getPosterPaperString(mPaper);
        return mContext.getString(posterPaper != 0 ? posterPaper : ViewPaperResourceProviderPhotobook.getPaperString(mPaper));
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the paper type only.
        return o instanceof PhotoPaper && ((PhotoPaper) o).mPaper == mPaper;
    }

    @Override
    public int hashCode() {
        return mPaper.hashCode();
    }
}
