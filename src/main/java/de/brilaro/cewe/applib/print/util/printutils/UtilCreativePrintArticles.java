package de.brilaro.cewe.applib.print.util.printutils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

/**
 * The creative print articles (prints with a design): which are offered, and the replacement of
 * an article no longer offered.
 */
public class UtilCreativePrintArticles {

	public static List<Integer> getSupportedPrintArticles(Context context) {
		return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider().getArticles(ArticleCategory.PrintCreative);
	}

	public static boolean isSupportedPrintArticle(Context context, int articleId, boolean normalized) {
		return getSupportedPrintArticles(context).contains(articleId);
	}

	public static String getPhotoprintProductName(Context context) {
		return context.getString(R.string.print_creative_product_name);
	}

	/**
	 * A creative print of an article no longer offered gets the first offered one; true if changed.
	 */
	public static boolean convertToSupportedArticles(Context context, CWProject project) {
		if (!project.getModel().isPresent() || !(project.getModel().get() instanceof ProjectDocument)) {
			return false;
		}
		ProjectDocument doc = (ProjectDocument) project.getModel().get();
		List<Integer> supported = getSupportedPrintArticles(context);
		if (supported.isEmpty() || supported.contains(doc.getArticleIdAsInt())) {
			return false;
		}
		doc.setArticleId(Integer.toString(supported.get(0)));
		return true;
	}
}
