package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lookups in the article data of the resources: the categories of articles and projects, the
 * articles of categories, names and sizes. Off the main thread they wait for the resources.
 */
public class UtilArticles {

	public static ArticleProvider getArticleProvider(Context context) {
		try {
			// the editor's screens ask on the main thread, once the resources are up
			return (main.isMain() ? AbsApplicationCewe.getCeweResourcesInMain(context) : AbsApplicationCewe.getCeweResources(context)).getArticleProvider();
		} catch (InterruptedException e) {
			throw new InterruptedRuntimeException(e);
		}
	}

	public static Set<ArticleCategory> getArticleCategories(Context context, int articleId) {
		return new LinkedHashSet<>(getArticleProvider(context).getArticleCategories(articleId));
	}

	/**
	 * The categories of the articles of the cart's projects.
	 */
	public static Collection<ArticleCategory> getArticleCategories(Context context, List<ModelProject> projects) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (ModelProject p : projects) {
			if (p.getArticleQuantityMap() != null) {
				ids.addAll(p.getArticleQuantityMap().keySet());
			}
		}
		return getArticleCategoriesFromIds(context, ids);
	}

	public static List<ArticleCategory> getArticleCategoriesFromCWProjects(Context context, List<? extends CWProject> projects) {
		ArticleProvider provider = getArticleProvider(context);
		Set<ArticleCategory> categories = new LinkedHashSet<>();
		for (CWProject<?> p : projects) {
			for (Integer id : p.getArticleIds()) {
				categories.addAll(provider.getArticleCategories(id));
			}
		}
		return new ArrayList<>(categories);
	}

	/**
	 * The categories of the articles.
	 */
	public static Collection<ArticleCategory> getArticleCategoriesFromIds(Context context, Collection<Integer> articleIds) {
		ArticleProvider provider = getArticleProvider(context);
		Set<ArticleCategory> categories = new LinkedHashSet<>();
		for (Integer id : articleIds) {
			categories.addAll(provider.getArticleCategories(id));
		}
		return categories;
	}

	public static List<Integer> getArticles(Context context, ArticleCategory... categories) {
		return getArticleProvider(context).getArticles(categories);
	}

	public static List<Integer> getArticles(Context context, Collection<ArticleCategory> categories) {
		return getArticleProvider(context).getArticles(categories);
	}

	public static List<Article> fromIds(Context context, Collection<Integer> articleIds) {
		ArticleProvider provider = getArticleProvider(context);
		List<Article> articles = new ArrayList<>(articleIds.size());
		for (Integer id : articleIds) {
			articles.add(provider.getArticleById(id));
		}
		return articles;
	}

	public static String getEditorName(Context context, int articleId) {
		return getArticleProvider(context).getArticleById(articleId).getEditorName();
	}

	/**
	 * The product size of the category, e.g. "30 x 40 cm", empty for a category without one.
	 */
	public static String getSizeStringForCategory(Context context, ArticleCategory category) {
		Vec2i size = ArticleCategory.getProductSizeInCM(category);
		if (size == null) {
			return "";
		}
		return size.x + " x " + size.y + " cm";
	}
}
