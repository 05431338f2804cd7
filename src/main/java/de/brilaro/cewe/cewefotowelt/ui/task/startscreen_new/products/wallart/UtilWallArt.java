/*
 * Helpers for wall-art products: starting the matching editor project for a finished
 * WallDecoSelection, and listing the size categories of poster-type articles. Article lists are
 * filtered first. When any article among the MappingArticleIds_Oct2020 values is offered as a
 * poster, the articles listed as its keys are dropped. The size listing keeps categories in
 * first-seen order or, on request, sorts them by lowest base price and then by size in
 * centimetres.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.migrations.MappingArticleIds_Oct2020;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilWallArt {

    /**
     * The selection's material must be set, since switching on a null enum throws
     * NullPointerException. Each branch starts an empty project with the selected article id, the
     * project name from UtilProject and the default orientation; only the generic wall-deco branch
     * also stores the chosen wall holder in its document model.
     */
    public static void goToEditor(Context ctx, WallDecoSelection selection) {
        String baseName = UtilProject.getProjectName(ctx);
        switch (selection.getMaterial()) {
            case Poster:
                UtilProject.goToEditor(CWProjectPoster.class, ctx, baseName, p -> p.initEmpty(selection.getArticleId(), baseName, UtilWDYPPM.Orientation.DEFAULT));
                break;
            case Photoscreen:
                UtilProject.goToEditor(CWProjectPhotoscreen.class, ctx, baseName, p -> p.initEmpty(selection.getArticleId(), baseName, UtilWDYPPM.Orientation.DEFAULT));
                break;
            default:
                UtilProject.goToEditor(CWProjectWallDeco.class, ctx, baseName, p -> {
                    p.initEmpty(selection.getArticleId(), baseName, UtilWDYPPM.Orientation.DEFAULT);
                    ProjectDocumentWallDeco pdw = p.getModel().get();
                    pdw.setWallHolder(selection.getWallholder());
                });
                break;
        }
    }

    /**
     * Returns the size categories of the available poster articles.
     *
     * @param sortByPrice should the elements be sorted by their price
     * @param categories  formats, for which the PosterSizes should be provided
     * @return the matching poster sizes
     */
    public static List<ArticleCategory> getAvailablePosterSizes(Context context, final boolean sortByPrice, final ArticleCategory... categories) throws InterruptedException, EntityNotFoundException {
        // Resolves the ArticleProvider from the application resources and delegates to the
        // overload that takes the provider.
        ArticleProvider articleProvider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();
        return getAvailablePosterSizes(articleProvider, sortByPrice, categories);
    }

    /**
     * Changes the given list in place and returns that same list; nothing is removed when no new
     * poster article is offered.
     */
    public static List<Integer> filterOldPostersIfNewAreAvailable(ArticleProvider articleProvider, List<Integer> articleList) {
        if(hasNewPosterArticles(articleProvider)) {
            Collection<Integer> oldArticles = MappingArticleIds_Oct2020.getMapping().keySet();
            //remove all old poster articles from list
            articleList.removeAll(oldArticles);
        }
        return articleList;
    }

    /**
     * Checks if the new Poster Articles are available.
     * @return true is new poster articles of Oct2020 are available, false if not
     */
    public static boolean hasNewPosterArticles(ArticleProvider articleProvider) {
        // The mapping's values are checked against articles of the Poster category only, and the
        // first match returns true.
        Collection<Integer> newArticles = MappingArticleIds_Oct2020.getMapping().values();
        List<Integer> customerArticles = articleProvider.getArticles(ArticleCategory.Poster);
        for (Integer article : newArticles) {
            if (customerArticles.contains(article)) {
                return true;
            }
        }
        return false;
    }

    public static List<ArticleCategory> getAvailablePosterSizes(ArticleProvider articleProvider, final boolean sortByPrice, final ArticleCategory... categories) throws EntityNotFoundException {
        // sizes holds each size category once, in the order in which the articles first reveal it.
        List<ArticleCategory> sizes = new ArrayList<>();
        List<Integer> articleList = articleProvider.getArticles(categories);
        articleList = filterOldPostersIfNewAreAvailable(articleProvider, articleList);
        Map<ArticleCategory, Integer> minimumPrizeMapping = new HashMap<>();

        for (final Integer i : articleList) {
            // ok... get size categories
            for (final ArticleCategory cat : articleProvider.getArticleCategories(i)) {
                if (ArticleCategory.isSizeCategory(cat)) {
                    if (!sizes.contains(cat)) {
                        sizes.add(cat);
                    }
                    // The minimum per category uses the first base price of each article; articles
                    // priced 1500 and 1200 in one category leave 1200.
                    if (sortByPrice) {
                        Integer minimumPrize = minimumPrizeMapping.get(cat);
                        int nextPrize = articleProvider.getArticleById(i).getBasePrices().getPrices().get(0).getPrice();
                        if (minimumPrize == null) {
                            minimumPrizeMapping.put(cat, nextPrize);
                            continue;
                        }

                        if (nextPrize <= minimumPrize) {
                            minimumPrizeMapping.put(cat, nextPrize);
                        }
                    }
                }
            }
        }
        if (!sortByPrice) {
            return sizes;
        }
        // Categories are ordered by lowest price, then by width, then by height in centimetres;
        // equal minimums of 999 with sizes 30x40 and 20x30 put 20x30 first. A category without a
        // size compares as equal, and since Collections.sort is stable, such a pair keeps its
        // first-seen order when prices tie.
        Collections.sort(sizes, (lhs, rhs) -> {
            // compare by minimum prize first, then by size
            if (minimumPrizeMapping.containsKey(lhs) && minimumPrizeMapping.containsKey(rhs) && minimumPrizeMapping.get(lhs) != null && minimumPrizeMapping.get(rhs) != null) {
                int prizeCompare = Integer.compare(minimumPrizeMapping.get(lhs), minimumPrizeMapping.get(rhs));
                if (prizeCompare != 0) {
                    return prizeCompare;
                }
            }
            final Vec2i lhsSizeCm = ArticleCategory.getProductSizeInCM(lhs);
            final Vec2i rhsSizeCm = ArticleCategory.getProductSizeInCM(rhs);
            if (lhsSizeCm == null || rhsSizeCm == null) {
                return 0;
            }
            int widthCompare = Integer.compare(lhsSizeCm.x, rhsSizeCm.x);
            if (widthCompare != 0) {
                return widthCompare;
            }
            return Integer.compare(lhsSizeCm.y, rhsSizeCm.y);
        });
        return sizes;
    }
}
