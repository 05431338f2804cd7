package de.brilaro.cewe.resources;

import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The articles the app offers, with their categories, papers, covers, shipping groups and prices.
 */
public interface ArticleProvider {

	/**
	 * The article, null for an unknown id.
	 */
	Article getArticleById(int articleId);

	boolean hasArticle(int articleId);

	/**
	 * All article ids, ascending.
	 */
	List<Integer> getArticles();

	/**
	 * The ids of the articles that belong to all the categories.
	 */
	List<Integer> getArticles(ArticleCategory... categories);

	List<Integer> getArticles(Collection<ArticleCategory> categories);

	/**
	 * The ids of the articles that belong to at least one of the categories.
	 */
	List<Integer> getArticlesByCategories(ArticleCategory... categories);

	List<Integer> getArticlesByCategories(Collection<ArticleCategory> categories);

	/**
	 * The article of the category with that cover and paper, null for none.
	 */
	Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper);

	/**
	 * All categories some article belongs to.
	 */
	List<ArticleCategory> getArticleCategories();

	List<ArticleCategory> getArticleCategories(int articleId);

	boolean hasCategory(ArticleCategory category);

	ArticlePaper getPaper(int articleId);

	ArticleCover getCover(int articleId);

	/**
	 * The papers of the category's articles, each with the id of its article.
	 */
	Map<ArticlePaper, Integer> getPapers(ArticleCategory category);

	Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover);

	/**
	 * The covers of the category's articles, each with the id of its article.
	 */
	Map<ArticleCover, Integer> getCovers(ArticleCategory category);

	Map<ArticleCover, Integer> getCovers(ArticleCategory category, ArticlePaper paper);

	int getShippingGroupOfArticle(int articleId);

	/**
	 * The lowest base price of one piece.
	 */
	Money getArticleBasePrice(int articleId);

	CurrencyCode getCurrency();

	List<Integer> getSupportedArticleIds();

	/**
	 * The XTCI service the article data is refreshed from.
	 */
	void setXTCI(CWMXTCIService xtci);
}
