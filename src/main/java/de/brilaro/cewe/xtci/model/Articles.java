/*
 * Wraps the list of article elements so it can be nested as one element.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of articles.
 */
@Root(name = "articles")
public class Articles {

	@ElementList(entry = "article")
	private List<Article> articles;

	public List<Article> getArticles() {
		return articles;
	}

	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}
}
