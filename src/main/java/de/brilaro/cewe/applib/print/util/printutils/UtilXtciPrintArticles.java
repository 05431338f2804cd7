package de.brilaro.cewe.applib.print.util.printutils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.property.Property;

import java.util.List;

/**
 * The photo print articles ordered at home (XTCI): which are offered, the standard format new
 * prints get, and the replacement of formats no longer offered.
 */
public class UtilXtciPrintArticles {

	public static List<Integer> getSupportedPrintArticles(Context context) {
		return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider().getArticles(ArticleCategory.Photoprint);
	}

	public static boolean isSupportedPrintArticle(Context context, int articleId, boolean normalized) {
		return getSupportedPrintArticles(context).contains(articleId);
	}

	/**
	 * The format new prints get: the first offered article, null if none is offered.
	 */
	public static String getStandardFormat(Context context) {
		List<Integer> articles = getSupportedPrintArticles(context);
		return articles.isEmpty() ? null : Integer.toString(articles.get(0));
	}

	/**
	 * An article that is not (or no longer) offered is replaced by the standard format.
	 */
	public static void fixArticleId(Context context, Property<String> articleId) {
		if (!isSupported(context, articleId.isPresent() ? articleId.get() : null)) {
			articleId.set(getStandardFormat(context));
		}
	}

	public static String getPhotoprintProductName(Context context) {
		return context.getString(R.string.photoprint_product_name);
	}

	/**
	 * Gives each print of a format no longer offered the standard format; true if one was changed.
	 */
	public static boolean convertToSupportedArticles(Context context, CWProject project) {
		if (!(project instanceof CWProjectAbstractPrints) || !project.getModel().isPresent()) {
			return false;
		}
		boolean changed = false;
		for (Print print : ((CWProjectAbstractPrints) project).getPrints()) {
			if (!isSupported(context, print.articleId().get())) {
				print.articleId().set(getStandardFormat(context));
				changed = true;
			}
		}
		return changed;
	}

	private static boolean isSupported(Context context, String articleId) {
		try {
			return articleId != null && getSupportedPrintArticles(context).contains(Integer.parseInt(articleId));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
