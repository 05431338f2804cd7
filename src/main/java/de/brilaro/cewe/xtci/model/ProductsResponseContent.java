/*
 * Holds the ProductArticles element of a products response; it stays null until set, so callers
 * must check it before listing the articles.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The articles with product data.
 */
@Root(name = "content")
public class ProductsResponseContent {

	@Element
	private ProductArticles articles;

	public ProductArticles getArticles() {
		return articles;
	}

	public void setArticles(ProductArticles articles) {
		this.articles = articles;
	}
}
