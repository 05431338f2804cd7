/*
 * Builds a vertical list of rows from getAspects, one TextView per aspect. Each row is tagged with
 * its aspect so that showSelection can highlight the row matching the selection. The view writes
 * into the WallDecoSelection it was given, with no copy of its own, so whoever holds that
 * selection sees the choice. The listener comes later through setOnChoice. Until then, taps only
 * update the selection and the highlight.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

import std.Procedure;

/**
 * Offers the aspects (portrait, landscape, square) of the articles of the selection's material and
 * paper. A tap sets the aspect of the selection and tells the listener; tapping the chosen aspect
 * again tells it once more.
 */
public class ViewChooseAspect extends LinearLayout {

    /**
     * These are the only candidate aspects; getAspects ignores all other categories of an article.
     */
    static final ArticleCategory[] ASPECTS = {ArticleCategory.Portrait, ArticleCategory.Landscape, ArticleCategory.Quadratic};

    private final WallDecoSelection mSelection;
    private final List<TextView> mRows = new ArrayList<>();
    private Procedure<ArticleCategory> mOnChoice;

    public ViewChooseAspect(Context context, ArticleProvider articleProvider, WallDecoSelection selection) {
        super(context);
        setOrientation(VERTICAL);
        mSelection = selection;
        // Rows are built once here; later changes to the selection's material or paper do not
        // rebuild them.
        for (ArticleCategory aspect : getAspects(articleProvider, selection)) {
            TextView row = new TextView(context);
            row.setText(getAspectString(aspect));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(UIProperties.dipToPix(56.0F));
            row.setPadding(UIProperties.dipToPix(16.0F), 0, UIProperties.dipToPix(16.0F), 0);
            row.setTag(aspect);
            // The lambda captures this iteration's aspect, so each row reports its own aspect.
            row.setOnClickListener(v -> choose(aspect));
            mRows.add(row);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Highlights the aspect the selection already holds, if any.
        showSelection();
    }

    /**
     * The aspects among the articles of the selection's material (and paper, if chosen).
     */
    public static List<ArticleCategory> getAspects(ArticleProvider articleProvider, WallDecoSelection selection) {
        List<ArticleCategory> res = new ArrayList<>();
        // Scans every article of the material. Once a paper is chosen, articles with a different
        // paper are skipped; with no paper chosen, all papers count.
        for (Integer article : articleProvider.getArticles(selection.getMaterial())) {
            if (selection.getPaper() != null && articleProvider.getPaper(article) != selection.getPaper()) {
                continue;
            }
            List<ArticleCategory> categories = articleProvider.getArticleCategories(article);
            for (ArticleCategory aspect : ASPECTS) {
                // res.contains keeps each aspect only once. For example, two portrait articles and
                // one square article give Portrait and Quadratic.
                if (categories.contains(aspect) && !res.contains(aspect)) {
                    res.add(aspect);
                }
            }
        }
        // Sorts by the enum's declaration order in ArticleCategory, not by the order of ASPECTS or
        // by the order the aspects were found.
        java.util.Collections.sort(res);
        return res;
    }

    private int getAspectString(ArticleCategory aspect) {
        // Everything except Portrait and Landscape gets the square label; only the three ASPECTS
        // ever reach this method.
        switch (aspect) {
            case Portrait:
                return R.string.startscreen_aspect_portrait;
            case Landscape:
                return R.string.startscreen_aspect_landscape;
            default:
                return R.string.startscreen_aspect_square;
        }
    }

    private void choose(ArticleCategory aspect) {
        // The aspect is written before the listener is called, so the listener already sees it.
        // Tapping the chosen aspect again calls the listener again.
        mSelection.setAspect(aspect);
        showSelection();
        if (mOnChoice != null) {
            mOnChoice.apply(aspect);
        }
    }

    private void showSelection() {
        for (TextView row : mRows) {
            // Tags and aspects are enum constants, so identity comparison is enough; a null aspect
            // matches no row.
            row.setBackgroundColor(row.getTag() == mSelection.getAspect() ? getResources().getColor(R.color.light_gray) : Color.TRANSPARENT);
        }
    }

    /**
     * @return the chosen aspect, or null
     */
    public ArticleCategory getSelection() {
        // Reads through to the shared selection, so it reflects changes made elsewhere.
        return mSelection.getAspect();
    }

    /**
     * Replaces any earlier listener; passing null stops notification.
     */
    public void setOnChoice(Procedure<ArticleCategory> onChoice) {
        mOnChoice = onChoice;
    }
}
