/*
 * Wraps one paper type offered for a photobook size, together with a Context used to look up the
 * paper's name, description and picture through UtilPhotobook. getValidValues builds one instance
 * for each paper the article provider lists for the format's category.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticlePaper;

import java.util.ArrayList;
import java.util.List;

/**
 * A paper of a photobook format.
 */
public class BookPaper {

    private final Context mContext;
    private final ArticlePaper mPaper;

    BookPaper(Context context, ArticlePaper paper) {
        mContext = context;
        mPaper = paper;
    }

    /**
     * The papers the format's articles come with, in the order of the paper types.
     */
    public static List<BookPaper> getValidValues(ViewContext viewContext, BookFormat format) {
        // Only the keys of the provider's paper map are used. Copying them into a list and sorting
        // puts them in ArticlePaper's natural order, so the tiles do not depend on the map's
        // iteration order.
        List<ArticlePaper> papers = new ArrayList<>(viewContext.getArticleProvider().getPapers(format.getArticleCategory()).keySet());
        java.util.Collections.sort(papers);
        List<BookPaper> res = new ArrayList<>();
        for (ArticlePaper paper : papers) {
            res.add(new BookPaper(viewContext.getContext(), paper));
        }
        return res;
    }

    public ArticlePaper getPaper() {
        return mPaper;
    }

    public String getTitle() {
        return mContext.getString(UtilPhotobook.getPaperNameResId(mPaper));
    }

    public String getSubtitle() {
        return mContext.getString(UtilPhotobook.getResIdPaperDescription(mPaper));
    }

    public int getImageRes() {
        return UtilPhotobook.getPaperDrawableResId(mPaper);
    }

    @Override
    public boolean equals(Object o) {
        // Compared by paper type alone, which matches hashCode.
        return o instanceof BookPaper && ((BookPaper) o).mPaper == mPaper;
    }

    @Override
    public int hashCode() {
        return mPaper.hashCode();
    }
}
