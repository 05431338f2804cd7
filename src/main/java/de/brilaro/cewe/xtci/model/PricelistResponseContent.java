package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The articles of a price list with their prices.
 */
@Root(name = "content")
public class PricelistResponseContent {

	@Element
	private Articles articles;

	public Articles getArticles() {
		return articles;
	}

	public void setArticles(Articles articles) {
		this.articles = articles;
	}
}
