/*
 * Holds an article's id and revision, both as strings, as attributes of an article element;
 * ProductArticles gathers these for the products response.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * An article whose construction manual (product data) XTCI offers.
 */
@Root(name = "article")
public class ProductArticle {

	@Attribute
	private String id;

	@Attribute
	private String revision;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}
}
