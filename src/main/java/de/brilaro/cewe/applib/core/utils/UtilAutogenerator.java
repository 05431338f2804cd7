package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.util.Pair;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

/**
 * Page count rules of the book generator.
 */
public final class UtilAutogenerator {

	private UtilAutogenerator() {
	}

	/**
	 * The page count that holds the photos at the article's default photos per page: rounded up to
	 * the article's page step and kept within its page range.
	 *
	 * @return the page count and the photos per page it gives
	 */
	public static Pair<Integer, Float> computeOptimalPageCount(Context context, int articleId, int photoCount)
			throws EntityNotFoundException, InterruptedException {
		CWResources resources = AbsApplicationCewe.getCeweResources(context);
		ConstructionManualPhotobook cm = resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
		Article article = resources.getArticleProvider().getArticleById(articleId);

		float perPage = Math.max(1f, cm.getDesign().getAssistent().getImagesPerPage().getDefaultImages());
		int pages = (int) Math.ceil(photoCount / perPage);

		int min = Math.max(1, article.getMinPages());
		int step = article.getPageStep() != null && article.getPageStep() > 0 ? article.getPageStep() : 1;
		if (pages < min) {
			pages = min;
		}
		// the pages above the minimum come in whole steps
		int over = (pages - min) % step;
		if (over != 0) {
			pages += step - over;
		}
		if (article.getMaxPages() > 0 && pages > article.getMaxPages()) {
			pages = article.getMaxPages();
		}
		return new Pair<>(pages, pages > 0 ? photoCount / (float) pages : 0f);
	}
}
