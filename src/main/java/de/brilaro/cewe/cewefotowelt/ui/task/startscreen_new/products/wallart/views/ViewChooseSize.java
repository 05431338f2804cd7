/*
 * Builds one row per size from computeChoices. computeChoices filters the material's articles by
 * the selection's paper and aspect, groups them by size category, and finds each group's lowest
 * price and an article to stand for it. Each row is tagged with its size for highlighting. A tap
 * writes the size and that article's id into the shared WallDecoSelection, then notifies the
 * listener. The choices are computed once, and getChoices hands out that same array.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.core.math.Vec2i;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.Procedure;

/**
 * Offers the sizes of the articles of the selection's material, paper and aspect, each with its
 * lowest price. A tap sets the size and its article in the selection and tells the listener.
 */
public class ViewChooseSize extends LinearLayout {

    /**
     * One size: its category, its text, an article of that size and the lowest price.
     */
    public static class SizeChoice {
        public final ArticleCategory size;
        public final String text;
        /**
         * The article whose id a tap stores: the lowest-priced one when the price lookup names it,
         * otherwise the group's first article.
         */
        public final Article sampleArticle;
        /**
         * The price text from the lowest-price lookup; it is joined after the size text and parsed
         * as HTML together with it.
         */
        public final CharSequence priceText;

        SizeChoice(ArticleCategory size, String text, Article sampleArticle, CharSequence priceText) {
            this.size = size;
            this.text = text;
            this.sampleArticle = sampleArticle;
            this.priceText = priceText;
        }
    }

    private final WallDecoSelection mSelection;
    private final SizeChoice[] mChoices;
    private final List<TextView> mRows = new ArrayList<>();
    private Procedure<ArticleCategory> mOnChoice;

    public ViewChooseSize(Context context, ArticleProvider articleProvider, WallDecoSelection selection) {
        super(context);
        setOrientation(VERTICAL);
        mSelection = selection;
        // Computed before any row exists; an empty result leaves the view with no rows.
        mChoices = computeChoices(context, articleProvider, selection);
        for (SizeChoice choice : mChoices) {
            TextView row = new TextView(context);
            // the price comes as markup (bold)
            row.setText(WDYHtml.fromHtml(String.format("%s  %s", choice.text, choice.priceText), Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(UIProperties.dipToPix(56.0F));
            row.setPadding(UIProperties.dipToPix(16.0F), 0, UIProperties.dipToPix(16.0F), 0);
            // The tag is the size category, which showSelection compares with the selection's
            // size.
            row.setTag(choice.size);
            // The lambda captures the whole choice, so a tap knows the row's article as well as
            // its size.
            row.setOnClickListener(v -> choose(choice));
            mRows.add(row);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        showSelection();
    }

    private static SizeChoice[] computeChoices(Context context, ArticleProvider articleProvider, WallDecoSelection selection) {
        // the articles of each size, in the order the sizes are found
        Map<ArticleCategory, List<Integer>> bySize = new LinkedHashMap<>();
        for (Integer article : articleProvider.getArticles(selection.getMaterial())) {
            // Uses the same paper filter as ViewChooseAspect. In addition, once an aspect is
            // chosen, it must be among the article's categories.
            if (selection.getPaper() != null && articleProvider.getPaper(article) != selection.getPaper()) {
                continue;
            }
            List<ArticleCategory> categories = articleProvider.getArticleCategories(article);
            if (selection.getAspect() != null && !categories.contains(selection.getAspect())) {
                continue;
            }
            // An article with several size categories is listed under each of them.
            for (ArticleCategory category : categories) {
                if (ArticleCategory.isSizeCategory(category)) {
                    // The list is created when a size is first seen, and that first put fixes the
                    // size's position in the map.
                    List<Integer> articles = bySize.get(category);
                    if (articles == null) {
                        articles = new ArrayList<>();
                        bySize.put(category, articles);
                    }
                    articles.add(article);
                }
            }
        }
        List<SizeChoice> res = new ArrayList<>();
        for (Map.Entry<ArticleCategory, List<Integer>> entry : bySize.entrySet()) {
            // The first value of the pair is the price text. The second is the article with that
            // price, or null.
            kotlin.Pair<String, Article> lowest = UtilProductInfo.getLowestPriceWithArticle(entry.getValue(), articleProvider, context);
            // A list exists only after an article has been added to it, so get(0) is always in
            // range.
            Article sample = lowest.getSecond() != null ? lowest.getSecond() : articleProvider.getArticleById(entry.getValue().get(0));
            res.add(new SizeChoice(entry.getKey(), getSizeText(context, entry.getKey()), sample, lowest.getFirst()));
        }
        // Sizes keep the order in which they were found; nothing here sorts them by size or price.
        return res.toArray(new SizeChoice[0]);
    }

    static String getSizeText(Context context, ArticleCategory size) {
        // With a known centimetre size, say 30 by 45, the string takes x then y, giving 30 and 45.
        // Without one, the text is what size.getStringId() returns.
        Vec2i cm = ArticleCategory.getProductSizeInCM(size);
        if (cm == null) {
            return size.getStringId();
        }
        return context.getString(R.string.startscreen_size_cm, cm.x, cm.y);
    }

    private void choose(SizeChoice choice) {
        mSelection.setSize(choice.size);
        // Size and article id are written together so they stay in step. ViewChooseWallholder
        // later reads this id to list the addons.
        mSelection.setArticleId(choice.sampleArticle.getId());
        showSelection();
        if (mOnChoice != null) {
            mOnChoice.apply(choice.size);
        }
    }

    private void showSelection() {
        for (TextView row : mRows) {
            // Sizes are enum constants, so identity comparison works; with no size chosen, no row
            // is highlighted.
            row.setBackgroundColor(row.getTag() == mSelection.getSize() ? getResources().getColor(R.color.light_gray) : Color.TRANSPARENT);
        }
    }

    public SizeChoice[] getChoices() {
        // Returns the array itself, not a copy.
        return mChoices;
    }

    /**
     * @return the chosen size, or null
     */
    public ArticleCategory getSelection() {
        return mSelection.getSize();
    }

    public void setOnChoice(Procedure<ArticleCategory> onChoice) {
        // Replaces any earlier listener. Without one, taps still update the selection and the
        // highlight.
        mOnChoice = onChoice;
    }
}
