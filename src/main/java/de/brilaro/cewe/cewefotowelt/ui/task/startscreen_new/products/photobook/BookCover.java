/*
 * Value object for one photobook cover option, pairing a cover type with the id of the article it
 * selects for a given format and paper. getValidValues asks the article provider for the covers of
 * that format and paper and keeps only the cover types it maps to an article; the other getters
 * look up the name, description and drawable for the cover type through UtilPhotobook.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cover of a photobook format and paper: the last choice, naming one article.
 */
public class BookCover {

    private final Context mContext;
    private final ArticleCover mCover;
    private final int mArticleId;

    BookCover(Context context, ArticleCover cover, int articleId) {
        mContext = context;
        mCover = cover;
        mArticleId = articleId;
    }

    /**
     * The covers of the format's articles with the paper, in the order of the cover types.
     */
    public static List<BookCover> getValidValues(ViewContext viewContext, BookFormat format, BookPaper paper) {
        Map<ArticleCover, Integer> covers = viewContext.getArticleProvider().getCovers(format.getArticleCategory(), paper.getPaper());
        List<BookCover> res = new ArrayList<>();
        // Walking ArticleCover.values() instead of the map fixes the order to the enum's
        // declaration order, whatever order the map has; cover types with no entry (a null id) are
        // skipped, so an empty map gives an empty list.
        for (ArticleCover cover : ArticleCover.values()) {
            Integer articleId = covers.get(cover);
            if (articleId != null) {
                res.add(new BookCover(viewContext.getContext(), cover, articleId));
            }
        }
        return res;
    }

    public ArticleCover getCover() {
        return mCover;
    }

    public int getArticleId() {
        return mArticleId;
    }

    public String getTitle() {
        return mContext.getString(UtilPhotobook.getCoverNameResId(mCover));
    }

    public String getSubtitle() {
        return mContext.getString(UtilPhotobook.getResIdCoverDescription(mCover));
    }

    public int getImageRes() {
        return UtilPhotobook.getCoverDrawableResId(mCover);
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs both the cover type and the article id, consistent with hashCode, which
        // combines them as coverHash * 31 + articleId.
        return o instanceof BookCover && ((BookCover) o).mCover == mCover && ((BookCover) o).mArticleId == mArticleId;
    }

    @Override
    public int hashCode() {
        return mCover.hashCode() * 31 + mArticleId;
    }
}
