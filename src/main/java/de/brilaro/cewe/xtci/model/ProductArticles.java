/*
 * Wraps the list of ProductArticle entries, each written as an article element; the list is null
 * until set and is returned as stored.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of product articles.
 */
@Root(name = "articles")
public class ProductArticles {

	@ElementList(entry = "article")
	private List<ProductArticle> articles;

	public List<ProductArticle> getArticles() {
		return articles;
	}

	public void setArticles(List<ProductArticle> articles) {
		this.articles = articles;
	}
}
